/*
 * Defines three integer result codes as shared public constants.
 */
package com.lanviza.http;

public class ResultCodes {
	public static final int CODE_PRIMARY = 101;
	public static final int CODE_SECONDARY = 100;
	public static final int CODE_TERTIARY = 119;
}
