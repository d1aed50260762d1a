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

    private static final String a = "test-keys";
    private static final String b = "os.version";
    private static final String c = "/proc/meminfo";
    private static final String d = "/sys/devices/system/cpu/";
    private static final String e = "/system/app/Superuser.apk";

    /**
     * Bytes to hex string conversion
     */
    private static String a(byte[] bytes) {
        // Two lowercase hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0aff".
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
    public String a(Context context) {
        // The Android ID is used only if it has at least 8 characters. Otherwise the telephony
        // device ID is used, which may be null. If both lookups throw, "" is returned.
        String deviceId = "";
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() >= 8) {
                return androidId;
            }
        } catch (Exception ignored) {
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        } catch (Exception ignored) {
        }

        return deviceId;
    }

    // Cached memory size
    private int g = -1;

    /**
     * Method to fetch total memory Size.
     *
     * @return memory size
     */
    public int getMemorySize() {
        try {
            if (g >= 0) {
                return g;
            }
            // Set to 0 before reading, so a missing MemTotal line or a read failure is cached as 0
            // and never retried. The value is in kB, e.g. "MemTotal: 3801236 kB" gives 3801236.
            g = 0;
            Pattern p = Pattern.compile("^MemTotal:\\s*(\\d+)\\s*kB");
            BufferedReader reader = new BufferedReader(new FileReader(c));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    g = Integer.valueOf(m.group(1));
                    break;
                }
            }
            reader.close();
            return g;
        } catch (Exception ex) {
            Log.e(SdkConstants.LOG_TAG, "failed to get memory size");
        }

        return 0;
    }

    // Cached CPU count
    private int f = -1;

    /**
     * Gets number of CPUs in this device.
     *
     * @return number of CPUs
     */
    public int getCpuCores() {

        try {

            if (f >= 0) {
                return f;
            }

            File dir = new File(d);
            // Filter to only list the devices we care about

            f = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return Pattern.matches("cpu[0-9]+", name);
                }
            }).length;

            return f;

        } catch (Exception ignored) {
            f = 1;
            return f;
        }
    }

    public String getOsVersion() {
        // Returns the os.version system property, or null if that property is absent.
        return System.getProperty(b);
    }

    /**
     * True if the build tags contain "test-keys" or the file at e exists. Any error during the
     * file check returns false.
     */
    public boolean isRoot() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains(a)) {
            return true;
        }

        try {
            File file = new File(e);
            return file.exists();
        } catch (Throwable throwable) {
            return false;
        }
    }

    private int h = 0, i = 0, j = 0;
    private DisplayMetrics k = null;

    /**
     * Metrics are read once from the first context passed. Later calls return those cached values
     * even after a configuration change.
     */
    private void e(Context context) {
        if (k == null) {
            k = context.getResources().getDisplayMetrics();

            h = k.widthPixels;
            i = k.heightPixels;
            j = k.densityDpi;
        }
    }

    public int b(Context context) {
        e(context);
        return h;
    }

    public int c(Context context) {
        e(context);
        return i;
    }

    public int d(Context context) {
        e(context);
        return j;
    }

}
