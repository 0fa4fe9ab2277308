/*
 * Static checks made before backup work: package manager presence, fixed edition flags,
 * connectivity, storage permission and mount state, and two user preferences. Connectivity goes
 * through DeviceState.getNetworkInfo, where -1 means the active network. The overloads without a
 * Context read BackupApplication's application context.
 */
package com.belsanor.backup.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.belsanor.backup.BackupApplication;

/**
 * What this device and the user's settings allow. The methods without a Context use the
 * application's.
 */
public final class BackupSettings {

    /**
     * Keys in the default shared preferences; each read below treats a missing key as true.
     */
    private static final String PREF_MOBILE_ALLOWED = "mobile_allowed";
    private static final String PREF_SDCARD_BACKUP = "sdcard_backup_enabled";

    private BackupSettings() {
    }

    /**
     * Backups are packaged with the help of the package manager (application list, versions).
     */
    public static boolean canPackage(final Context context) {
        // Returns false only when the context has no package manager.
        return context.getPackageManager() != null;
    }

    /**
     * This edition backs up provider databases.
     */
    public static boolean canBackupDb() {
        return true;
    }

    /**
     * This edition backs up application packages.
     */
    public static boolean canBackupApks() {
        return true;
    }

    public static boolean isNetworkAvailable(final Context context) {
        // -1 asks for the active network rather than a specific network type.
        final NetworkInfo info = DeviceState.getNetworkInfo(context, -1);
        // Null info, from a missing connectivity service or no active network, counts as not
        // connected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isNetworkAvailable(BackupApplication.getAppContext());
    }

    public static boolean hasStoragePermission(final Context context) {
        // checkCallingOrSelfPermission also counts this app's own grant, so inside the app it
        // reflects whether the app holds write access to external storage.
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWifiConnected() {
        return isWifiConnected(BackupApplication.getAppContext());
    }

    public static boolean isWifiConnected(final Context context) {
        // Wifi is checked by network type, so this can be true even when another network is the
        // active one.
        final NetworkInfo info = DeviceState.getNetworkInfo(context, ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnected() {
        final NetworkInfo info = DeviceState.getNetworkInfo(BackupApplication.getAppContext(),
                ConnectivityManager.TYPE_MOBILE);
        // Same null rule as the other checks: a missing manager or missing info means not
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * Whether backups may use mobile data; allowed unless the user turned it off.
     */
    public static boolean isMobileAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(BackupApplication.getAppContext())
                .getBoolean(PREF_MOBILE_ALLOWED, true);
    }

    /**
     * Mounted, whether writable or read-only.
     */
    public static boolean isSdcardMounted() {
        final String state = Environment.getExternalStorageState();
        // Broader than DeviceState.isExternalStorageWritable, which accepts only MEDIA_MOUNTED.
        // Here a read-only card also passes.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Whether the SD card files are offered for backup; on unless the user turned it off.
     */
    public static boolean isSdCardBackupEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(BackupApplication.getAppContext())
                .getBoolean(PREF_SDCARD_BACKUP, true);
    }
}
