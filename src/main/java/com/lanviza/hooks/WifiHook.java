package com.lanviza.hooks;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi: whether it is on and, when connected, the signal level (0-4) and link speed.
 */
public class WifiHook extends Hook {

    private final WifiManager wifiManager;

    public WifiHook(EventManager events, WifiManager wifiManager) {
        super(events, 10);
        this.wifiManager = wifiManager;
    }

    @Override
    public void run() {
        Map m = new HashMap(3);
        m.put("enabled", wifiManager.isWifiEnabled());
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no connected network, so level and link speed are left out.
        // With 5 levels, calculateSignalLevel returns 0 to 4.
        if (info != null && info.getNetworkId() != -1) {
            m.put("level", WifiManager.calculateSignalLevel(info.getRssi(), 5));
            m.put("linkSpeed", info.getLinkSpeed());
        }
        report(m);
    }
}
