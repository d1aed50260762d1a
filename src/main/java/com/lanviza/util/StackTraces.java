/*
 * Turns throwables and stack frames into text: the full printed trace including causes, one frame
 * per line, or just the first line of a string.
 */
package com.lanviza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {
    public static String getStackTraceString(Throwable tr) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);

        return sw.toString();
    }

    public static String firstLine(String text) {
        // For "boom\n\tat a.B" this returns "boom"; text without a newline comes back whole.
        int newline = text.indexOf('\n');
        return newline >= 0 ? text.substring(0, newline) : text;
    }

    public static String formatStackTrace(StackTraceElement[] elements) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        printElements(elements, writer);
        return sw.toString();
    }

    private static void printElements(StackTraceElement[] elements, PrintWriter writer) {

        for (StackTraceElement element : elements) {
            writer.println(element);
        }
    }
}
