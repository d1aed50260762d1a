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

    static final private String a = "health";
    static final private String b = "level";
    static final private String c = "plugged";
    static final private String d = "present";
    static final private String e = "scale";
    static final private String f = "status";
    static final private String g = "technology";
    static final private String h = "temperature";
    static final private String i = "voltage";

    public interface Listener {
        void onBatteryChanged (Map values);
    }

    private Listener j;

    public void setListener (Listener l) {
        j = l;
    }

    @Override
    public void onReceive (Context context, Intent intent) {

        // Missing int extras read as 0. The boolean and string values come from getExtras(), so
        // the intent must carry extras.
        Map info = new HashMap (16);
        info.put (a, intent.getIntExtra (a, 0));
        info.put (b, intent.getIntExtra (b, 0));
        info.put (c, intent.getIntExtra (c, 0));
        info.put (d, intent.getExtras ().getBoolean (d));
        info.put (e, intent.getIntExtra (e, 0));
        info.put (f, intent.getIntExtra (f, 0));
        info.put (g, intent.getExtras ().getString (g));
        info.put (h, intent.getIntExtra (h, 0));
        info.put (i, intent.getIntExtra (i, 0));

        // A listener must be set through setListener() before the first broadcast arrives.
        j.onBatteryChanged (info);

    }
}
