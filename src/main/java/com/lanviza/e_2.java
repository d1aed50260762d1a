package com.lanviza;

public class e_2 {
    /**
     * Log tag shared across the SDK classes. d is built from c.
     */
    public final static String a = "TESTFAIRYSDK";
    public final static String b = "SDK-TEST";
    public final static String c = "20160808-1d43db1";
    public final static String d = "LanviZa-Agent-" + c;
    public final static String e = "1.3.4";
}
