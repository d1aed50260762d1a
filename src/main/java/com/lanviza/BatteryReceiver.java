package com.lanviza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies battery status extras into a map and passes it to the listener set through setListener(). The key
 * names match the extras of the system battery-changed broadcast.
 */
public class BatteryReceiver extends BroadcastReceiver {

    /**
     * These names are both the intent extras read in onReceive and the keys of the map given to
     * the listener.
     */
    static final private String EXTRA_HEALTH = "health";
    static final private String EXTRA_LEVEL = "level";
    static final private String EXTRA_PLUGGED = "plugged";
    static final private String EXTRA_PRESENT = "present";
    static final private String EXTRA_SCALE = "scale";
    static final private String EXTRA_STATUS = "status";
    static final private String EXTRA_TECHNOLOGY = "technology";
    static final private String EXTRA_TEMPERATURE = "temperature";
    static final private String EXTRA_VOLTAGE = "voltage";

    /**
     * Gets a new map on each broadcast. It is never reused between calls.
     */
    public interface Listener {
        void onBatteryChanged (Map values);
    }

    private Listener listener;

    /**
     * Only one listener is held. A later call replaces the earlier one.
     */
    public void setListener (Listener l) {
        listener = l;
    }

    @Override
    public void onReceive (Context context, Intent intent) {

        // Missing int extras read as 0. The boolean and string values come from getExtras(), so
        // the intent must carry extras.
        Map info = new HashMap (16);
        // The int extras are boxed as Integer, present as Boolean, and technology as a String that
        // may be null.
        info.put (EXTRA_HEALTH, intent.getIntExtra (EXTRA_HEALTH, 0));
        info.put (EXTRA_LEVEL, intent.getIntExtra (EXTRA_LEVEL, 0));
        info.put (EXTRA_PLUGGED, intent.getIntExtra (EXTRA_PLUGGED, 0));
        info.put (EXTRA_PRESENT, intent.getExtras ().getBoolean (EXTRA_PRESENT));
        info.put (EXTRA_SCALE, intent.getIntExtra (EXTRA_SCALE, 0));
        info.put (EXTRA_STATUS, intent.getIntExtra (EXTRA_STATUS, 0));
        info.put (EXTRA_TECHNOLOGY, intent.getExtras ().getString (EXTRA_TECHNOLOGY));
        info.put (EXTRA_TEMPERATURE, intent.getIntExtra (EXTRA_TEMPERATURE, 0));
        info.put (EXTRA_VOLTAGE, intent.getIntExtra (EXTRA_VOLTAGE, 0));

        // A listener must be set through setListener() before the first broadcast arrives.
        listener.onBatteryChanged (info);

    }
}
