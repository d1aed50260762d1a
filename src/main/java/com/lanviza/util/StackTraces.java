package com.lanviza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {
    public static String getStackTraceString(Throwable tr) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Includes the cause chain, as printStackTrace does.
        tr.printStackTrace(pw);

        return sw.toString();
    }

    public static String firstLine(String s) {
        int ix = s.indexOf('\n');
        // Without a newline the whole string is returned; "a\nb" gives "a".
        return ix >= 0 ? s.substring(0, ix) : s;
    }

    public static String formatStackTrace(StackTraceElement[] ste) {
        StringWriter sw = new StringWriter();
        PrintWriter w = new PrintWriter(sw);
        printElements(ste, w);
        return sw.toString();
    }

    private static void printElements(StackTraceElement[] ste, PrintWriter s) {

        for (StackTraceElement e : ste) {
            // One frame per line, using the frame's toString, without the "at " prefix that
            // printStackTrace adds.
            s.println(e);
        }
    }
}
