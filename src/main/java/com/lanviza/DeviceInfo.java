/*
 * Collects device facts: an ID from the Android ID or the telephony service, total memory from
 * /proc/meminfo, the CPU core count from sysfs, the os.version property, a root check, and the
 * screen size and density. Memory size, core count and display metrics are read once per instance
 * and kept in fields, so later calls return the stored values. The ID, OS version and root check
 * are read again on every call. The cache fields have no synchronization.
 */
package com.lanviza;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various device-specific items.
 */
public class DeviceInfo {

    private static final String TEST_KEYS = "test-keys";
    private static final String OS_VERSION_PROPERTY = "os.version";
    /**
     * Read line by line until the MemTotal line is found.
     */
    private static final String MEMINFO_PATH = "/proc/meminfo";
    /**
     * Each entry named cpu followed by digits counts as one core.
     */
    private static final String CPU_DIR = "/sys/devices/system/cpu/";
    private static final String SUPERUSER_APK = "/system/app/Superuser.apk";

    /**
     * Bytes to hex string conversion
     */
    private static String toHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, with a negative byte taken as unsigned, so
        // {0x0a, -1} gives "0aff".
        @SuppressWarnings("resource") Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Find device ID: the Android ID if usable, else the telephony device ID.
     *
     * @param context current context
     * @return device ID
     */
    public String getDeviceId(Context context) {
        // Returned as "" only when the telephony lookup throws; if getDeviceId() itself returns
        // null, null is returned.
        String deviceId = "";
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null Android ID or one shorter than 8 characters falls through to the telephony
            // ID.
            if (androidId != null && androidId.length() >= 8) {
                return androidId;
            }
        } catch (Exception ignored) {
        }

        try {
            // Any exception here, such as one from a missing phone-state permission, is swallowed.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception ignored) {
        }

        return deviceId;
    }

    // Cached memory size
    private int memorySize = -1;

    /**
     * Method to fetch total memory Size.
     *
     * @return memory size
     */
    public int getMemorySize() {
        try {
            // -1 means not read yet; any value from 0 up is returned without touching the file.
            if (memorySize >= 0) {
                return memorySize;
            }
            // Set to 0 before reading, so a file without a MemTotal line, or a failure partway,
            // leaves 0 cached and later calls return 0 without retrying.
            memorySize = 0;
            // matches() needs the whole line to fit, so "MemTotal:    3891252 kB" yields 3891252,
            // a size in kilobytes.
            Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
            BufferedReader reader = new BufferedReader(new FileReader(MEMINFO_PATH));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    memorySize = Integer.valueOf(m.group(1));
                    break;
                }
            }
            reader.close();
            return memorySize;
        } catch (Exception ex) {
            Log.e(SdkConstants.LOG_TAG, "failed to get memory size");
        }

        return 0;
    }

    // Cached CPU count
    private int cpuCores = -1;

    /**
     * Gets number of CPUs in this device.
     *
     * @return number of CPUs
     */
    public int getCpuCores() {

        try {

            // -1 means not counted yet.
            if (cpuCores >= 0) {
                return cpuCores;
            }

            File dir = new File(CPU_DIR);
            // Filter to only list the devices we care about

            cpuCores = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches cpu0, cpu1 and so on, but not cpufreq or cpuidle. Entries cpu0
                    // through cpu7 give 8.
                    return Pattern.matches("cpu[0-9]+", name);
                }
            }).length;

            return cpuCores;

        } catch (Exception ignored) {
            // Any failure, including a NullPointerException when listFiles() returns null, caches
            // and returns 1.
            cpuCores = 1;
            return cpuCores;
        }
    }

    public String getOsVersion() {
        // Returns null if the property is not set.
        return System.getProperty(OS_VERSION_PROPERTY);
    }

    /**
     * True if the build tags contain "test-keys" or Superuser.apk exists. Any error during the
     * file check returns false.
     */
    public boolean isRoot() {
        String buildTags = Build.TAGS;
        // A tag string such as "release-keys" does not match, so the file check runs next.
        if (buildTags != null && buildTags.contains(TEST_KEYS)) {
            return true;
        }

        try {
            File file = new File(SUPERUSER_APK);
            return file.exists();
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Zero until loadMetrics() first runs.
     */
    private int screenWidth = 0, screenHeight = 0, screenDensity = 0;
    private DisplayMetrics metrics = null;

    private void loadMetrics(Context context) {
        // Only the first call reads the metrics, so later calls keep those numbers even if the
        // display metrics change.
        if (metrics == null) {
            metrics = context.getResources().getDisplayMetrics();

            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            screenDensity = metrics.densityDpi;
        }
    }

    public int getScreenWidth(Context context) {
        loadMetrics(context);
        return screenWidth;
    }

    public int getScreenHeight(Context context) {
        loadMetrics(context);
        return screenHeight;
    }

    public int getScreenDensity(Context context) {
        loadMetrics(context);
        return screenDensity;
    }

}
