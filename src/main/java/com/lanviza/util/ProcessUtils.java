/*
 * Reads Linux /proc/<pid>/status files to map process ids to user ids and names, and picks out
 * processes named logcat; it also asks the ActivityManager about services in the calling process.
 * getUid keeps each lookup, failures included, in the shared static uidCache, so a pid answers
 * with the same uid for the life of the class even if the pid is later reused. getLogcatPids
 * drives the rest: listProcessIds enumerates numeric /proc entries, then each is filtered by
 * getUid and getProcessName. Each status reader stops at the first matching line and returns -1,
 * false or "" when the file can't be read or parsed.
 */
package com.lanviza.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessUtils {
    /**
     * Keys are boxed pids and values are boxed uids; -1 is stored for pids whose status file could
     * not be read, so those are never read again. Nothing is ever removed, so it grows by one
     * entry per distinct pid.
     */
    private static Map uidCache = new HashMap(64);


    // Gets the UID of a specific Process ID (PID)
    public static int getUid(int pid) {
        BufferedReader br = null;
        try {
            if (uidCache.containsKey(pid)) {
                return (Integer) uidCache.get(pid);
            }

            String processStatusFilePath = "/proc/" + pid + "/status";
            br = new BufferedReader(new FileReader(processStatusFilePath));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    // Status lines hold the label, then tab-separated real, effective, saved and
                    // filesystem uids; splitting on single whitespace makes index 1 the real uid,
                    // e.g. "Uid:\t10057\t10057\t10057\t10057" gives 10057.
                    int uid = Integer.valueOf(line.split("\\s")[1]);
                    uidCache.put(pid, uid);
                    br.close();
                    return uid;
                }
            }
            br.close();
        } catch (Exception e) {
            /* silent */
        } finally {
            // Closes the file also when reading or parsing threw.
            try { if (br != null) br.close(); } catch (Exception e) { }
        }

        // Reached when the file is missing because the process exited, is unreadable, or has no
        // Uid line; the -1 is cached like a real uid.
        uidCache.put(pid, -1);
        return -1;
    }

    public static int getUid(String pid) {
        int uid = -1;
        try {
            // Text that is not a number yields -1 without touching the cache.
            uid = getUid(Integer.valueOf(pid).intValue());
        } catch (NumberFormatException e) {
        }

        return uid;
    }

    // Determines if the specified pid and uid is a logcat (process)
    public static boolean isLogcatProcess(int pid, int uid) {
        // Each flag is set when its line matches; any mismatch returns false at once, and true
        // needs all three: the name logcat, the given uid, and parent pid 1 (init). If the file
        // ends before all three are seen, the result is false.
        boolean isCmdLine = false;
        boolean isUid = false;
        boolean isParent = false;

        BufferedReader br = null;
        try {
            String processStatusFilePath = "/proc/" + pid + "/status";
            br = new BufferedReader(new FileReader(processStatusFilePath));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    int currentUid = Integer.valueOf(line.split("\\s")[1]);
                    if (currentUid != uid) {
                        br.close();
                        return false;
                    } else {
                        isUid = true;
                    }
                }

                if (line.startsWith("PPid:")) {
                    // The PPid line holds a single number, so index 1 is the parent pid.
                    int parentPid = Integer.valueOf(line.split("\\s")[1]);
                    if (parentPid != 1) {
                        br.close();
                        return false;
                    } else {
                        isParent = true;
                    }
                }

                if (line.startsWith("Name:")) {
                    String name = line.split("\\s")[1];
                    if (!name.equals("logcat")) {
                        br.close();
                        return false;
                    } else {
                        isCmdLine = true;
                    }
                }

                // If we have all three flags, return true
                if (isCmdLine && isUid && isParent) {
                    br.close();
                    return true;
                }
            }
            br.close();
        } catch (Throwable t) {
            /* silent */
        } finally {
            // Closes the file also when reading or parsing threw.
            try { if (br != null) br.close(); } catch (Exception e) { }
        }

        // Also the result for a missing file or any parse error, since every Throwable is caught
        // above.
        return false;
    }

    // Returns a comma separated list of process IDs that are considered logcat processes for the specified uid
    public static String getLogcatPids(int uid) {
        List pidList = ProcessUtils.listProcessIds();

        // Each match is prefixed with a comma, so the string starts with one: pids 312 and 877
        // give ",312,877", and no match gives "".
        String result = "";

        Iterator i = pidList.iterator();
        while (i.hasNext()) {
            String pid = (String) i.next();
            if (ProcessUtils.getUid(pid) == uid) {
                // The cached uid check runs first, so the status file is read again for the name
                // only for pids of the wanted user.
                if (getProcessName(pid).equals("logcat")) {
                    result = result + "," + pid;
                }
            }
        }

        return result;
    }

    /**
     * Returns the value of the Name line, or "" when the file is unreadable or has no such line.
     */
    private static String getProcessName(String pid) {
        BufferedReader br = null;
        try {
            String processStatusFilePath = "/proc/" + pid + "/status";
            br = new BufferedReader(new FileReader(processStatusFilePath));
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("Name:")) {
                    String name = line.split("\\s")[1];
                    br.close();
                    return name;
                }
            }
            br.close();
        } catch (Exception e) {
            /* silent */
        } finally {
            // Closes the file also when reading or parsing threw.
            try { if (br != null) br.close(); } catch (Exception e) { }
        }

        return "";
    }

    public static List listProcessIds() {
        // Each running process appears as a directory named by its pid; entries such as "self"
        // fail isNumeric and are dropped. The list holds Strings.
        String pids[] = new File("/proc/").list();
        List processIds = new LinkedList();
        for (int i = 0; i < pids.length; i++) {
            if (isNumeric(pids[i])) {
                processIds.add(pids[i]);
            }
        }

        return processIds;
    }

    /**
     * Accepts exactly what Integer.parseInt accepts, so "-5" counts as numeric while "12a" and ""
     * do not.
     */
    private static boolean isNumeric(String str) {
        boolean res = false;
        try {
            Integer.parseInt(str);
            res = true;
        } catch (NumberFormatException e) {
        }

        return res;
    }

    public static boolean isServiceRunningInProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE asks for the whole list; the result is true when any listed service runs under
        // this process's pid.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.pid == pid)
                return true;
        }

        return false;
    }

    /**
     * Same scan as isServiceRunningInProcess, returning the short class name of the first service
     * found in this process, or null if there is none.
     */
    public static String getServiceShortClassName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.pid == pid)
                return service.service.getShortClassName();
        }

        return null;
    }
}
