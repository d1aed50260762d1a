package com.lanviza.hooks;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Process;

import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory: the app process's total PSS (kB) and the system's available memory and low-memory flag.
 */
public class MemoryHook extends Hook {
    private final ActivityManager activityManager;

    public MemoryHook(EventManager events, ActivityManager activityManager, PackageManager packageManager) {
        super(events, 19);
        this.activityManager = activityManager;
    }

    @Override
    public void run() {
        // One pid in, one result out. getTotalPss is in kB, and a missing result reports 0.
        Debug.MemoryInfo[] process = activityManager.getProcessMemoryInfo(new int[]{Process.myPid()});
        ActivityManager.MemoryInfo system = new ActivityManager.MemoryInfo();
        // availMem is in bytes.
        activityManager.getMemoryInfo(system);
        Map m = new HashMap(3);
        m.put("pss", process != null && process.length > 0 ? process[0].getTotalPss() : 0);
        m.put("availMem", system.availMem);
        m.put("lowMemory", system.lowMemory);
        report(m);
    }
}
