/*
 * Checks the purchase data the billing service sends and turns it into PurchaseRecord objects. A
 * request first calls generateNonce and sends the returned value. parse later accepts data only if
 * its signature verifies and its nonce is still registered, and then removes that nonce, so the
 * same data is rejected a second time. The nonce set is shared by all threads, and every access
 * locks it.
 */
package com.belsanor.backup.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belsanor.backup.provider.PurchaseState;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks and reads the signed purchase data the billing service broadcasts. Data is accepted only
 * when its signature verifies with the application's public key and its nonce is one this
 * application sent.
 */
public final class PurchaseParser {
    private static final String TAG = "PurchaseParser";

    /** The application's public key from the publisher's Market account (Base64). */
    private static final String PUBLIC_KEY = "YOUR_LICENSING_PUBLIC_KEY";

    /**
     * One generator for all nonces; nextLong can return any long, including negatives and zero.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Nonces of the requests still waiting for their purchase data. */
    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    private PurchaseParser() {
    }

    /**
     * The nonce is registered before it is returned, so a response carrying it can be accepted as
     * soon as it arrives.
     */
    public static long generateNonce() {
        final long nonce = RANDOM.nextLong();
        synchronized (knownNonces) {
            knownNonces.add(nonce);
        }
        return nonce;
    }

    /**
     * Removing a nonce that is not registered has no effect.
     */
    public static void removeNonce(long nonce) {
        synchronized (knownNonces) {
            knownNonces.remove(nonce);
        }
    }

    private static boolean isNonceKnown(long nonce) {
        synchronized (knownNonces) {
            return knownNonces.contains(nonce);
        }
    }

    /**
     * The orders of the signed data, or null when the data is missing, its signature does not
     * verify, its nonce is unknown or it cannot be read.
     */
    public static ArrayList parse(String signedData, String signature) {
        if (signedData == null) {
            Log.e("com.belsanor.backup", TAG + ": data is null");
            return null;
        }
        if (!verify(PUBLIC_KEY, signedData, signature)) {
            Log.w("com.belsanor.backup", TAG + ": signature does not match data");
            return null;
        }

        final ArrayList records = new ArrayList();
        try {
            final JSONObject json = new JSONObject(signedData);
            // optLong gives 0 when the key is missing or not a number, so such data passes only if
            // 0 happens to be a registered nonce.
            final long nonce = json.optLong("nonce");
            if (!isNonceKnown(nonce)) {
                Log.w("com.belsanor.backup", TAG + ": nonce not found: " + nonce);
                return null;
            }
            // The nonce is removed before the orders are read, so it stays removed even when a
            // later order fails to parse and null is returned.
            removeNonce(nonce);

            final JSONArray orders = json.optJSONArray("orders");
            // A missing orders array gives an empty list, not null.
            final int count = orders == null ? 0 : orders.length();
            for (int i = 0; i < count; i++) {
                final JSONObject order = orders.getJSONObject(i);
                // purchaseState, productId and purchaseTime are required: if one is missing,
                // JSONException is thrown and the whole parse returns null.
                final PurchaseState state = PurchaseState.fromCode(order.getInt("purchaseState"));
                // notificationId and developerPayload stay null when absent, and orderId falls
                // back to an empty string.
                final String notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
                final String developerPayload = order.has("developerPayload") ? order.getString("developerPayload") : null;
                records.add(new PurchaseRecord(state, notificationId, order.getString("productId"),
                        order.optString("orderId", ""), order.getLong("purchaseTime"), developerPayload));
            }
        } catch (JSONException e) {
            Log.e("com.belsanor.backup", TAG + ": JSON exception: ", e);
            return null;
        }
        return records;
    }

    /**
     * SHA1withRSA over the data; false for a missing signature or a key that cannot be read.
     */
    private static boolean verify(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            final byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key is decoded and parsed as an X.509 SubjectPublicKeyInfo on every call.
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact string received, so the data must
            // not be re-serialized before it is checked.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, including bad Base64 or bad key bytes, counts as a failed check and is
            // not passed to the caller.
            Log.e("com.belsanor.backup", TAG + ": signature cannot be verified: " + e);
            return false;
        }
    }
}
