package com.lanviza.hooks;

import com.lanviza.api.NetworkUtil;
import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Connectivity: whether Wi-Fi is connected ("on" or "off"), whenever it changes.
 */
public class ConnectivityHook extends Hook {

    public ConnectivityHook(EventManager events) {
        super(events, 20);
    }

    @Override
    public void run() {
        Map m = new HashMap(1);
        // Only a change between "on" and "off" adds an event.
        m.put("wifi", NetworkUtil.isConnected() ? "on" : "off");
        report(m);
    }
}
