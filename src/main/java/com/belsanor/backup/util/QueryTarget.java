/*
 * Declares no methods, so any class can implement it as a type.
 */
package com.belsanor.backup.util;

public interface QueryTarget {

}
