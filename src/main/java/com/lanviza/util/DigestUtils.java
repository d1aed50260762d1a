/*
 * Encodes bytes as Base64 and computes an MD5 digest in Base64.
 */
package com.lanviza.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest utils
 */
public class DigestUtils {

    public static String encodeBase64(byte[] data) {
        String result = Base64.encodeToString(data, Base64.NO_WRAP);
        // NO_WRAP emits no newline, and this strip removes a trailing one anyway.
        if (result.endsWith("\n"))
            result = result.substring(0, result.length() - 1);

        return result;
    }

    public static String md5Base64(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);

        // The 16 digest bytes encode to 24 characters ending in "==".
        return encodeBase64(md5.digest());
    }
}
