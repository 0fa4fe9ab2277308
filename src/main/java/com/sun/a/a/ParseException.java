/*
 * A checked exception whose only state is the optional detail message it hands to Exception.
 */
package com.sun.a.a;

/**
 * Signals a parse error.
 */

public final class ParseException extends Exception {
   /**
    * The no-argument form leaves the detail message null.
    */
   public ParseException() {
   }

   public ParseException(String msg) {
	super(msg);
    }
}
