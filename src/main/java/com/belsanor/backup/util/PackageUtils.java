/*
 * Asks the PackageManager about this app (its version name and debuggable flag) and about
 * installed packages. It lists readable, non-system packages other than this one, and every
 * content-provider authority on the device. Failed lookups fall back to empty or false results
 * instead of throwing.
 */
package com.belsanor.backup.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PackageUtils {

    private PackageUtils() {
    }

    public static String getVersionName(final Context context) {
        // Stays empty when the lookup throws. It can be null if the package declares no version
        // name.
        String versionName = "";
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                versionName = info.versionName;
            }
        } catch (final Exception e) {
            Log.e("com.belsanor.backup", "Settings:" + e.getMessage(), e);
        }
        return versionName;
    }

    public static boolean isDebuggable(final Context context) {
        // If no package info is found, the flags stay 0 and the method reports false.
        int flags = 0;
        try {
            PackageInfo packageinfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
            flags = packageinfo.applicationInfo.flags;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static ArrayList<PackageInfo> listUserPackages(Context context) {
        // Packages whose public source path starts with this prefix count as system packages and
        // are left out.
        final String mySourceDir = "/system/";
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();

        final List<PackageInfo> allPackages = pm.getInstalledPackages(0);
        final ArrayList<PackageInfo> filteredApplications = new ArrayList<PackageInfo>();
        for (PackageInfo pi : allPackages) {
            final String sourceDir = pi.applicationInfo.publicSourceDir;
            // Takes as many characters as the prefix has. "/system/app/Foo.apk" gives "/system/"
            // and is dropped, while "/data/app/foo.apk" gives "/data/ap" and is kept.
            String sourceDirPart = sourceDir.substring(0, mySourceDir.length());

            // A package is kept only if its APK can be read, it is not under the system prefix,
            // and it is not this app.
            if ((new File(sourceDir).canRead()) && 
                    (!mySourceDir.equals(sourceDirPart)) &&
                    (!pi.packageName.equals(packageName))) {
                filteredApplications.add(pi);
            }
        }
        return filteredApplications;
    }

    public static ArrayList<String> listProviderAuthorities(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final List<PackageInfo> allApplications = packageManager.getInstalledPackages(
                PackageManager.GET_PROVIDERS);
        final ArrayList<String> authorities = new ArrayList<String>();
        for (PackageInfo pi : allApplications) {
            ProviderInfo[] providers = pi.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    // One provider may serve several authorities, separated by ';'.
                    authorities.addAll(Arrays.asList(provider.authority.split(";")));
                }
            }
        }
        // Authorities come in package order, and duplicates are not removed.
        return authorities;
    }
}
