// Stands in for the market licensing library's Obfuscator (com.android.vending.licensing).
package com.android.vending.licensing;

/**
 * Hides the values a policy keeps on the device.
 */
public interface Obfuscator {
}
