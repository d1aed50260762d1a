/*
 * Static getters and setters over one private SharedPreferences file, looked up from the
 * application context on every call. Setters write with commit(), which saves synchronously before
 * returning. Getters return a default when a key is unset, mostly "". Only setUserDetails() passes
 * back whether the write succeeded.
 */
package com.norsatra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.norsatra.BollywoodToneApplication;
import com.norsatra.R;

import java.io.IOException;

public class Preferences {


    private static final String DATE = "date";
    private static final String USERDETAILS = "userDetails";
    private static final String USERID = "user_id";

    private static final String timer = "timer";
    private static final String CurrentClick = "CurrentClick";
    private static final String MaxAdClick = "MaxAdClick";

    private static final String MAIN_BALANCE = "main_balance";

    private static final String KEY1 = "key1";
    private static final String KEY2 = "key2";
    private static final String KEY3 = "key3";
    private static final String KEY4 = "key4";
    private static final String GCM_ID = "gcm_id";

    /**
     * Public, unlike the other keys, so other code can use the same key name.
     */
    public static final String REFERMOBILENOGET = "ReferMobileNoGet";

    /**
     * Every accessor calls this, so all values share the one named file.
     */
    private static SharedPreferences get() {
        SharedPreferences pref = BollywoodToneApplication
                .getAppContext()
                .getSharedPreferences(
                        "GoodMorningMessagesApplication",
                        Context.MODE_PRIVATE);
        return pref;
    }

    public static boolean setUserDetails(String userDetials) throws IOException {
        // commit() returns true when the write succeeds.
        return get().edit().putString(USERDETAILS, userDetials).commit();
    }


    public static String getUserDetails() throws ClassNotFoundException, IOException {
        // Returns "" when nothing has been stored.
        return get().getString(USERDETAILS, "");

    }

    public static String getMainBalance() {
        // When unset, the default is the text of the rs string resource followed by "0".
        return get().getString(MAIN_BALANCE, BollywoodToneApplication
                .getAppContext().getString(R.string.rs) + "0");
    }

    public static void setMainBalance(String balance) {
        get().edit().putString(MAIN_BALANCE, balance).commit();
    }

    public static String getGCMID() {
        return get().getString(GCM_ID, "");
    }

    public static void setGCMID(String gcmid) {
        get().edit().putString(GCM_ID, gcmid).commit();
    }


    public static void setTimer(long value) {
        get().edit().putLong(timer, value).commit();
    }

    public static long getTimer() {
        // Defaults to 0 when no timer has been stored.
        return get().getLong(timer, 0);
    }


    public static void setReferMobileNo(String mnumber) {
        get().edit().putString(REFERMOBILENOGET, mnumber).commit();
    }

    public static String getReferMobileNo() {
        return get().getString(REFERMOBILENOGET, "");
    }

    public static String getKey1() {
        // The key getters and setters store each value under its own key, with "" as the default.
        return get().getString(KEY1, "");
    }

    public static void setKey1(String Key1) {
        get().edit().putString(KEY1, Key1).commit();
    }  public static String getKey2() {
        return get().getString(KEY2, "");
    }

    public static void setKey2(String Key2) {
        get().edit().putString(KEY2, Key2).commit();
    } public static String getKey3() {
        return get().getString(KEY3, "");
    }

    public static void setKey3(String Key3) {
        get().edit().putString(KEY3, Key3).commit();
    } public static String getKey4() {
        return get().getString(KEY4, "");
    }

    public static void setKey4(String Key4) {
        get().edit().putString(KEY4, Key4).commit();
    }

    public static String getUserId() {
        // Defaults to "" when no user ID has been stored.
        return get().getString(USERID, "");
    }

    public static void setUserId(String UserId) {
        get().edit().putString(USERID, UserId).commit();
    }


}
