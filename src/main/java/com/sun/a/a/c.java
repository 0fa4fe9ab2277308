package com.sun.a.a;

/**
 * Signals a parse error.
 */

public final class c extends Exception {
   /**
    * The no-argument form leaves the detail message null.
    */
   public c() {
   }

   public c(String msg) {
	super(msg);
    }
}
