package com.lanviza.hooks;

import com.lanviza.StringTable;
import com.lanviza.events.EventManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * CPU use of the app's process: clock ticks in user and kernel mode since the last sample, the
 * thread count and the state, from /proc/self/stat.
 */
public class SystemHook extends Hook {

    /**
     * -1 means no baseline yet. The first run only records the totals, so the first event comes on
     * the second run.
     */
    private long lastUtime = -1, lastStime = -1;

    public SystemHook(EventManager events) {
        super(events, 2);
    }

    @Override
    public void run() {
        try {
            String stat;
            try (BufferedReader in = new BufferedReader(new FileReader("/proc/self/stat"))) {
                stat = in.readLine(); // /proc files report length 0, so read to the line's end
            }
            // fields after the ")" that closes the process name: state is field 3, utime 14, stime 15, threads 20
            String[] f = stat.substring(stat.lastIndexOf(')') + 2).trim().split("\\s+");
            // The split starts after the last ")", because the process name may contain spaces or
            // parentheses. f[0] is field 3, so field n is f[n - 3]: utime 14 is f[11], stime 15 is
            // f[12], threads 20 is f[17].
            long utime = Long.parseLong(f[11]), stime = Long.parseLong(f[12]);
            if (lastUtime >= 0) {
                Map m = new HashMap(4);
                // Reports deltas in clock ticks: a utime of 1200 followed by 1250 reports 50.
                m.put(StringTable.UTIME_KEY, utime - lastUtime);
                m.put(StringTable.STIME_KEY, stime - lastStime);
                m.put(StringTable.THREADS_KEY, Integer.parseInt(f[17]));
                m.put(StringTable.STATE_KEY, f[0]);
                report(m);
            }
            lastUtime = utime;
            lastStime = stime;
        } catch (Exception e) {
            // no /proc on this system
        }
    }
}
