// Stands in for the market licensing library's AESObfuscator (com.android.vending.licensing).
package com.android.vending.licensing;

/**
 * Obfuscator keyed by a salt, the application id and the device id.
 */
public class AESObfuscator implements Obfuscator {

    /**
     * Arguments ignored; the library derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
