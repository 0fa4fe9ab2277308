/*
 * Thin wrappers over ConnectivityManager and Environment. BackupSettings uses the package-private
 * getNetworkInfo for all of its connectivity checks.
 */
package com.belsanor.backup.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and external storage state of the device.
 */
public final class DeviceState {

    private DeviceState() {
    }

    /**
     * The state of the network of the given ConnectivityManager type, or of the active network
     * for -1.
     */
    static NetworkInfo getNetworkInfo(final Context context, final int type) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the result is null, which every BackupSettings caller reads
        // as not connected.
        if (manager == null) {
            return null;
        }
        // Any other type is passed straight to ConnectivityManager, for example TYPE_WIFI or
        // TYPE_MOBILE.
        return type == -1 ? manager.getActiveNetworkInfo() : manager.getNetworkInfo(type);
    }

    public static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
