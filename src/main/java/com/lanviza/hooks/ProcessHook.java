package com.lanviza.hooks;

import android.app.ActivityManager;
import android.content.ComponentName;

import com.lanviza.StringTable;
import com.lanviza.events.EventManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The task in front: its id, package and top activity, whenever they change.
 */
public class ProcessHook extends Hook {

    private final ActivityManager activityManager;

    public ProcessHook(EventManager events, ActivityManager activityManager) {
        super(events, 5);
        this.activityManager = activityManager;
    }

    @Override
    public void run() {
        // On recent Android versions getRunningTasks returns only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // Nothing is reported when there is no task or no top activity.
        if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
            ComponentName top = tasks.get(0).topActivity;
            Map m = new HashMap(4);
            // The task id is reported as a string.
            m.put(StringTable.TASK_NAME_KEY, String.valueOf(tasks.get(0).id));
            m.put(StringTable.PACKAGE_NAME_KEY, top.getPackageName());
            m.put(StringTable.CLASS_NAME_KEY, top.getClassName());
            report(m);
        }
    }
}
