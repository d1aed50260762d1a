package com.lanviza;

public class SdkConstants {
    /**
     * Log tag shared across the SDK classes. USER_AGENT is built from SDK_BUILD.
     */
    public final static String LOG_TAG = "TESTFAIRYSDK";
    public final static String TEST_LOG_TAG = "SDK-TEST";
    /**
     * The uploader sends this as the SDK version, and USER_AGENT includes it.
     */
    public final static String SDK_BUILD = "20160808-1d43db1";
    public final static String USER_AGENT = "LanviZa-Agent-" + SDK_BUILD;
    public final static String SDK_VERSION = "1.3.4";
}
