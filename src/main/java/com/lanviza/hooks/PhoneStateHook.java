package com.lanviza.hooks;

import android.telephony.TelephonyManager;

import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The call state (idle, ringing, off hook) whenever it changes; needs READ_PHONE_STATE.
 */
public class PhoneStateHook extends Hook {

    private final TelephonyManager telephonyManager;

    public PhoneStateHook(EventManager events, TelephonyManager telephonyManager) {
        super(events, 6);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void run() {
        Map m = new HashMap(1);
        // Without the permission a SecurityException here is caught by HookManager, which skips
        // only this sample.
        m.put("callState", telephonyManager.getCallState());
        report(m);
    }
}
