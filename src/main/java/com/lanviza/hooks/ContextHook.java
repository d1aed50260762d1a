package com.lanviza.hooks;

import android.content.Context;
import android.os.PowerManager;

import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device around the app: screen on or off and the orientation, whenever they change.
 */
public class ContextHook extends Hook {

    private final Context context;

    public ContextHook(EventManager events, Context context) {
        super(events, 14);
        this.context = context;
    }

    @Override
    public void run() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Map m = new HashMap(2);
        // Without a PowerManager the screen counts as off. orientation is the Configuration
        // constant, such as portrait or landscape.
        m.put("screenOn", power != null && power.isInteractive());
        m.put("orientation", context.getResources().getConfiguration().orientation);
        report(m);
    }
}
