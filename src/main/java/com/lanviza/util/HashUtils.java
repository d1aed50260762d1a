/*
 * Hashes strings with SHA-1 after prefixing a salt and returns hex, for one value or for a list.
 */
package com.lanviza.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class HashUtils {

	public static String sha1Hex(String text, String salt) {
		String out = null;

		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			// The salt goes first, and a null salt or text becomes the text "null" through
			// concatenation. getBytes uses the platform default charset.
			text = salt + text;
			out = StringUtils.toHex(sha1.digest(text.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			// ignore
		}

		return out;
	}

	public static List hashAll(List values, String salt) {
		List newValues = new ArrayList(values.size());

		for (Object value : values) {
			String hash = sha1Hex((String) value, salt);
			// The hash is null only when SHA1 is unavailable. List items that are not Strings
			// throw ClassCastException.
			if (hash != null) {
				newValues.add(hash);
			}
		}

		return newValues;
	}

}
