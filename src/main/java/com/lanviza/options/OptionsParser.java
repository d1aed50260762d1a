/*
 * Turns an array of option tokens into a DefaultRecordingOptions. Each token goes through one
 * if-else chain: plain tokens switch a feature on, while "video-quality=", "screenshot-interval="
 * and "session-length=" tokens have their value part parsed by the private helpers. Unknown tokens
 * are skipped, and because tokens are applied in array order a repeated key keeps its last value.
 * The optional Context only affects the screenshot scale chosen for a video-quality value.
 */
package com.lanviza.options;

import android.content.Context;
import android.util.Log;

public class OptionsParser {

	private static final long MIN_SCREENSHOT_INTERVAL_MS = 1_000L;
	private static final long DEFAULT_SESSION_LENGTH_MS = 15 * 60 * 1000L;
	private static final int DEFAULT_JPEG_QUALITY = 80;
	private static final int MEDIUM_JPEG_QUALITY = 64;
	private static final int LOW_JPEG_QUALITY = 32;
	private static final float MIN_SCALE = 0.5f;
	private static final float MAX_INTERVAL_SECONDS = 5.0f;

	private Context context;

	/**
	 * With no Context, parseScale always returns 1.0, so a lower video quality changes only the
	 * JPEG quality, not the image size.
	 */
	public OptionsParser() {
		this(null);
	}

	public OptionsParser(Context context) {
		this.context = context;
	}

	/**
	 * "15m" gives 15 * 60 * 1000 = 900000 ms; "unlimited" gives -1; any other value is logged and
	 * replaced by the fifteen-minute default.
	 */
	private long parseSessionLength(String value) {
		if (value.endsWith("m")) {
			String minutePart = value.substring(0, value.length() - 1);
			Log.v("TESTFAIRYSDK", "Maximum session length is " + minutePart + " minutes");
			return Long.valueOf(minutePart) * 60 * 1000L;
		}
		if (value.equals("unlimited")) {
			return -1L;
		}
		Log.v("TESTFAIRYSDK", "Unparsable session-length value '" + value + "'");
		return DEFAULT_SESSION_LENGTH_MS;
	}

	private int parseJpegQuality(String quality) {
		// Maps the three named levels to 80, 64 and 32; any other string gets 80, the same as
		// "high".
		if (quality.equals("high")) return DEFAULT_JPEG_QUALITY;
		if (quality.equals("medium")) return MEDIUM_JPEG_QUALITY;
		if (quality.equals("low")) return LOW_JPEG_QUALITY;
		return DEFAULT_JPEG_QUALITY;
	}

	private float parseScale(String quality) {
		// With a Context, "medium", "low" or any other non-"high" value halves both dimensions.
		if (context != null && !quality.equals("high")) {
			return MIN_SCALE;
		}
		return 1.0f;
	}

	private long parseScreenshotInterval(String value) {
		try {
			float val = Float.valueOf(value);
			// The value is in seconds and is clamped to 0.5 through 5.0: "0.2" becomes 500 ms,
			// "2.5" becomes 2500 ms and "10" becomes 5000 ms; non-numeric text falls back to 1000
			// ms.
			val = Math.min(MAX_INTERVAL_SECONDS, Math.max(MIN_SCALE, val));
			return (long) (val * 1000.0f);
		} catch (NumberFormatException e) {
			return MIN_SCREENSHOT_INTERVAL_MS;
		}
	}

	public RecordingOptions parseOptions(String[] args) {
		final DefaultRecordingOptions options = new DefaultRecordingOptions();
		for (String cmd : args) {
			if (cmd.equals("logcat")) {
				options.setLogcatEnabled(true);
			} else if (cmd.equals("cpu")) {
				options.setCpuEnabled(true);
			} else if (cmd.equals("gps")) {
				options.setGpsEnabled(true);
			} else if (cmd.equals("wifi")) {
				options.setWifiEnabled(true);
			} else if (cmd.equals("battery")) {
				options.setBatteryEnabled(true);
			} else if (cmd.equals("network")) {
				options.setNetworkEnabled(true);
			} else if (cmd.equals("memory")) {
				options.setMemoryEnabled(true);
			} else if (cmd.equals("mic")) {
				options.setMicrophoneEnabled(true);
			} else if (cmd.equals("record-audio")) {
				options.setRecordAudioEnabled(true);
			} else if (cmd.equals("phone-signal")) {
				options.setPhoneSignalEnabled(true);
			} else if (cmd.equals("hide-user-input")) {
				options.setHideUserInput(true);
			} else if (cmd.equals("video")) {
				options.setVideoEnabled(true);
			} else if (cmd.equals("video=wifi")) {
				options.setVideoEnabled(true);
			} else if (cmd.equals("video-only-wifi")) {
				options.setVideoOnlyWifiEnabled(true);
			} else if (cmd.equals("data-only-wifi")) {
				options.setVideoOnlyWifiEnabled(true);
				options.setDataOnlyWifiEnabled(true);
			} else if (cmd.equals("shake")) {
				options.setShakeEnabled(true);
			} else if (cmd.equals("video-front-camera")) {
				options.setVideoFrontCamera(true);
			} else if (cmd.equals("record-on-background")) {
				options.setRecordOnBackground(true);
			} else if (cmd.equals("anonymous")) {
				options.setAnonymousEnabled(true);
			} else if (cmd.equals("verify-email")) {
				options.setTesterEmailVerify(true);
			} else if (cmd.equals("anr")) {
				options.setAnrEnabled(true);
			} else if (cmd.equals("process")) {
				options.setProcessEnabled(true);
			} else if (cmd.equals("actions")) {
				options.setActionsEnabled(true);
			} else if (cmd.startsWith("video-quality=")) {
				// Skips the key and its "=" sign, so "video-quality=low" yields "low"; the two
				// keys below are cut the same way.
				final String value = cmd.substring("video-quality".length() + 1);
				options.setJpegQuality(parseJpegQuality(value));
				options.setScreenshotScale(parseScale(value));
			} else if (cmd.startsWith("screenshot-interval=")) {
				options.setScreenshotInterval(parseScreenshotInterval(cmd.substring("screenshot-interval".length() + 1)));
			} else if (cmd.startsWith("session-length=")) {
				options.setSessionLengthCap(parseSessionLength(cmd.substring("session-length".length() + 1)));
			}
		}
		return options;
	}
}
