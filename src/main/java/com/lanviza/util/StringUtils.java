/*
 * String helpers: comma joining, UTF-8 URL encoding and decoding, lowercase hex from bytes, and
 * email validation.
 */
package com.lanviza.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

    public static String join(List items) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // The raw list is cast to List<String>, so every element must be a String or the loop
        // throws ClassCastException; items are not escaped, so ["a","b,c"] joins to "a,b,c".
        for (String item : (List<String>) items) {
            if (!first)
                builder.append(',');
            first = false;
            builder.append(item);
        }

        return builder.toString();
    }

    public static String join(String[] items) {
        return join(Arrays.asList(items));
    }



    public static String urlEncode(String str) {
        String result = null;
        try {
            // Returns null if encoding fails; spaces become "+".
            result = URLEncoder.encode(str, "UTF-8");
        } catch (Throwable t) {
        }

        return result;
    }

    public static String urlDecode(String input) {

        String fixedContent = input;

        try {
            // \xNN escapes are first rewritten to %NN, so "a\x41b" becomes "a%41b" and decodes to
            // "aAb"; if decoding throws, the original input is returned unchanged.
            fixedContent = URLDecoder.decode(input.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1"), "UTF-8");
        } catch (Exception e) {
        }

        return fixedContent;
    }

    public static String toHex(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the low two with any
            // leading zero: 0x0A gives "10a" then "0a", and byte -1 masks to 255, giving "ff".
            String h = Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1);
            hexString.append(h);
        }
        return hexString.toString();
    }

    public static String joinListToString(List list) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : list) {
            if (!first)
                builder.append(',');
            first = false;
            // append(Object) writes "null" for null elements, and elements of any type are
            // accepted, unlike join.
            builder.append(item);
        }

        return builder.toString();

    }
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before matching the platform email pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
