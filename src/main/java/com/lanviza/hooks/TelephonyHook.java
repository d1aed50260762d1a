package com.lanviza.hooks;

import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The mobile network: operator, data state and signal level (0-4), whenever they change.
 */
public class TelephonyHook extends Hook {

    private final TelephonyManager telephonyManager;

    public TelephonyHook(EventManager events, TelephonyManager telephonyManager) {
        super(events, 8);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void run() {
        Map m = new HashMap(3);
        m.put("operator", telephonyManager.getNetworkOperatorName());
        m.put("dataState", telephonyManager.getDataState());
        // getSignalStrength exists only from API 28. On older versions, or with a null signal, the
        // level key is absent, and that alone makes the sample differ.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SignalStrength signal = telephonyManager.getSignalStrength();
            if (signal != null) {
                m.put("level", signal.getLevel());
            }
        }
        report(m);
    }
}
