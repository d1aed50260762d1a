/*
 * Holds Android connectivity and Wi-Fi managers in static fields and reports Wi-Fi connectivity
 * from a cached result. setManagers must run first, because a null connectivityManager makes the
 * query throw, and isConnected then returns false.
 */
package com.lanviza.api;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * The minimum gap between real Wi-Fi queries; calls within this window return the cached
     * result.
     */
    private static final long CHECK_INTERVAL_MS = 1000;

    /**
     * Network connectivity manager interface.
     */
    private static ConnectivityManager connectivityManager = null;

    /**
     * WiFi manager interface
     */
    private static WifiManager wifiManager = null;

    /**
     * Starting at 0 means the first call always queries.
     */
    private static long lastCheckTime = 0;
    private static boolean connected = false;

    public static void setManagers(ConnectivityManager cm, WifiManager wm) {
        connectivityManager = cm;
        wifiManager = wm;
    }

    public static boolean isConnected() {
        try {
            long now = System.currentTimeMillis();

            // Wi-Fi state is re-queried at most once per interval; otherwise the cached value is returned
            if (now - lastCheckTime >= CHECK_INTERVAL_MS) {
                lastCheckTime = now;

                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // Only the Wi-Fi network is checked, so a device on mobile data alone reports
                // false.
                connected = (info != null && info.isConnected());
            }

            return connected;
        } catch (Throwable t) {
            return false;
        }
    }

    public static WifiManager getWifiManager() {
        return wifiManager;
    }
}
