// Stands in for the market licensing library's Policy (com.android.vending.licensing).
package com.android.vending.licensing;

/**
 * Decides on access from the licence server's answers.
 */
public interface Policy {
}
