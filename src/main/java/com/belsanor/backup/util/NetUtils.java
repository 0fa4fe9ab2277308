/*
 * Builds the dotted IPv4 string of the wifi connection from WifiManager's int address.
 */
package com.belsanor.backup.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belsanor.backup.BackupApplication;

/**
 * The device's own address on the local network.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * The IPv4 address of the wifi connection as "a.b.c.d", or null when there is none.
     */
    public static String getLocalIpAddress() {
        final WifiManager manager = (WifiManager) BackupApplication.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo info = manager == null ? null : manager.getConnectionInfo();
        // A missing manager or missing info falls to 0, the same as having no address.
        final int ip = info == null ? 0 : info.getIpAddress();
        // 0 is the value that stands for no address, so it is checked before formatting.
        if (ip == 0) {
            return null;
        }
        // The address is stored with its first byte lowest.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
