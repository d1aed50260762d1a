package com.lanviza.hooks;

import android.view.View;

import com.lanviza.events.EventManager;
import com.lanviza.util.WindowViews;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's windows on screen: how many root views exist and how many are shown.
 */
public class ActivityHook extends Hook {

    public ActivityHook(EventManager events) {
        super(events, 13);
    }

    @Override
    public void run() {
        View[] roots = WindowViews.getRootViews();
        int shown = 0;
        // A null result is still reported, as 0 windows and 0 shown, so a change to no windows is
        // recorded.
        if (roots != null) {
            for (View root : roots) {
                if (root.isShown()) {
                    shown++;
                }
            }
        }
        Map m = new HashMap(2);
        m.put("windows", roots == null ? 0 : roots.length);
        m.put("shown", shown);
        report(m);
    }
}
