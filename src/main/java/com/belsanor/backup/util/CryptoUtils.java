/*
 * Encrypts data with AES under a key taken directly from a password. createCipher builds the
 * initialised Cipher, encrypt runs one whole buffer through it, and StreamUtils uses createCipher
 * to wrap streams. Failures are logged rather than thrown, and come back as null results.
 */
package com.belsanor.backup.util;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    
    private CryptoUtils() {
    }
    
    public static byte[] encrypt(final byte[] data, final String pwd) {

        // A null or empty password means no encryption, and the input array itself is returned.
        if (pwd == null || pwd.length() == 0) {
            return data;
        }

        byte[] encrypted = null;
        final Cipher c = createCipher(pwd, true);
        if (c != null) {
            try {
                encrypted = c.doFinal(data);
            } catch (IllegalBlockSizeException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            } catch (BadPaddingException e) {
                Log.e("com.belsanor.backup", e.getMessage(), e);
            }
        }
        // Null when the cipher could not be created or doFinal failed.
        return encrypted;
    }
   
    public static Cipher createCipher(final String pwd, final boolean isEncrypt) {

        Cipher c = null;
        // The password's bytes, in the platform default charset, fill a 32-byte key. Longer input
        // is cut to its first 32 bytes, and shorter input leaves the rest zero, so "abc" gives 3
        // bytes followed by 29 zeros. pwd must not be null.
        final byte[] pwdData = pwd.getBytes();
        final byte[] pwdSurrogate = new byte[32];

        if (pwdData.length > pwdSurrogate.length) {
            System.arraycopy(pwdData, 0, pwdSurrogate, 0, pwdSurrogate.length);
        } else {
            System.arraycopy(pwdData, 0, pwdSurrogate, 0, pwdData.length);
        }

        final SecretKeySpec key = new SecretKeySpec(pwdSurrogate, "AES");
        try {
            // Only the algorithm name is given, so mode and padding are the provider defaults, and
            // the encrypting and decrypting sides both rely on them.
            c = Cipher.getInstance("AES");
            c.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
        } catch (NoSuchAlgorithmException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        } catch (InvalidKeyException e) {
            Log.e("com.belsanor.backup", e.getMessage(), e);
        }
        return c;
    }
}
