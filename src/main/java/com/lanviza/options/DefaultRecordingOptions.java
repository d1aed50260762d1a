/*
 * Holds recording settings as mutable fields with fixed defaults and exposes them through the
 * RecordingOptions getters. OptionsParser creates one, switches features on with the setters as it
 * reads its tokens, and returns it as a RecordingOptions. ScreenshotCapturer reads quality, scale,
 * interval, hide-input and video-only-wifi values through that same interface. Every boolean
 * starts false, so a feature is on only if a setter enables it. Setters store values as given with
 * no range checks, so any clamping happens in the caller, as OptionsParser does for the screenshot
 * interval.
 */
package com.lanviza.options;

public class DefaultRecordingOptions implements RecordingOptions {

	/**
	 * Default JPEG quality, equal to OptionsParser's "high" level; ScreenshotCapturer passes it
	 * straight to Bitmap.compress, which takes 0 to 100.
	 */
	private int jpegQuality = 80;
	private boolean logcatEnabled = false;
	private boolean memoryEnabled = false;
	private boolean videoEnabled = false;
	private boolean videoOnlyWifiEnabled = false;
	private boolean dataOnlyWifiEnabled = false;
	private boolean cpuEnabled = false;
	private boolean phoneSignalEnabled = false;
	private boolean gpsEnabled = false;
	private boolean wifiEnabled = false;
	private boolean microphoneEnabled = false;
	private boolean recordAudioEnabled = false;
	private boolean batteryEnabled = false;
	private boolean networkEnabled = false;
	private boolean shakeEnabled = false;
	/**
	 * 15 * 60 * 1000 = 900000 ms, fifteen minutes; the product is computed in int and fits before
	 * widening to long.
	 */
	private long sessionLengthCap = 15 * 60 * 1000;
	/**
	 * Milliseconds between capture attempts; the default of 1000 matches the value OptionsParser
	 * falls back to for an unparsable interval.
	 */
	private long screenshotInterval = 1 * 1000;
	private boolean videoFrontCamera = false;
	/**
	 * Multiplier on the bitmap's width and height before JPEG encoding; 1.0 keeps the captured
	 * size.
	 */
	private float screenshotScale = 1.0f;
	private boolean hideUserInput = false;
	private boolean recordOnBackground = false;
	private boolean anonymousEnabled = false;
	private boolean testerEmailVerify = false;
	private boolean anrEnabled = false;
	/**
	 * processEnabled and actionsEnabled are read through is-prefixed getters, unlike the
	 * get-prefixed ones above.
	 */
	private boolean processEnabled = false;
	private boolean actionsEnabled = false;

	@Override
	public int getJpegQuality() {
		return jpegQuality;
	}

	@Override
	public boolean getLogcatEnabled() {
		return logcatEnabled;
	}

	@Override
	public boolean getMemoryEnabled() {
		return memoryEnabled;
	}

	@Override
	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	@Override
	public boolean getVideoOnlyWifiEnabled() {
		return videoOnlyWifiEnabled;
	}

	@Override
	public boolean getDataOnlyWifiEnabled() {
		return dataOnlyWifiEnabled;
	}

	@Override
	public boolean getCpuEnabled() {
		return cpuEnabled;
	}

	@Override
	public boolean getPhoneSignalEnabled() {
		return phoneSignalEnabled;
	}

	@Override
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	@Override
	public boolean getWifiEnabled() {
		return wifiEnabled;
	}

	@Override
	public boolean getMicrophoneEnabled() {
		return microphoneEnabled;
	}

	@Override
	public boolean getRecordAudioEnabled() {
		return recordAudioEnabled;
	}

	@Override
	public boolean getBatteryEnabled() {
		return batteryEnabled;
	}

	@Override
	public boolean getNetworkEnabled() {
		return networkEnabled;
	}

	@Override
	public boolean getShakeEnabled() {
		return shakeEnabled;
	}

	@Override
	public boolean getVideoFrontCamera() {
		return videoFrontCamera;
	}

	@Override
	public boolean getHideUserInput() {
		return hideUserInput;
	}

	@Override
	public boolean getRecordOnBackground() {
		return recordOnBackground;
	}

	@Override
	public boolean getAnonymousEnabled() {
		return anonymousEnabled;
	}

	@Override
	public boolean getTesterEmailVerify() {
		return testerEmailVerify;
	}

	@Override
	public boolean getAnrEnabled() {
		return anrEnabled;
	}

	/**
	 * Stored without checks; through parsing, only OptionsParser's fixed levels 80, 64 and 32
	 * reach it.
	 */
	public void setJpegQuality(int quality) {
		this.jpegQuality = quality;
	}

	/**
	 * ScreenshotCapturer multiplies each dimension by this and truncates, so 0.5 turns a 1080x1920
	 * bitmap into 540x960.
	 */
	public void setScreenshotScale(float screenshotScale) {
		this.screenshotScale = screenshotScale;
	}

	@Override
	public float getScreenshotScale() {
		return screenshotScale;
	}

	public void setLogcatEnabled(boolean logcatEnabled) {
		this.logcatEnabled = logcatEnabled;
	}

	public void setMemoryEnabled(boolean memoryEnabled) {
		this.memoryEnabled = memoryEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	/**
	 * When true, each ScreenshotCapturer tick calls the listener's onStop instead of capturing
	 * whenever NetworkUtil.isConnected() returns false.
	 */
	public void setVideoOnlyWifiEnabled(boolean videoOnlyWifiEnabled) {
		this.videoOnlyWifiEnabled = videoOnlyWifiEnabled;
	}

	public void setDataOnlyWifiEnabled(boolean dataOnlyWifiEnabled) {
		this.dataOnlyWifiEnabled = dataOnlyWifiEnabled;
	}

	public void setCpuEnabled(boolean cpuEnabled) {
		this.cpuEnabled = cpuEnabled;
	}

	public void setPhoneSignalEnabled(boolean phoneSignalEnabled) {
		this.phoneSignalEnabled = phoneSignalEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public void setWifiEnabled(boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}

	public void setMicrophoneEnabled(boolean microphoneEnabled) {
		this.microphoneEnabled = microphoneEnabled;
	}

	public void setRecordAudioEnabled(boolean recordAudioEnabled) {
		this.recordAudioEnabled = recordAudioEnabled;
	}

	public void setBatteryEnabled(boolean batteryEnabled) {
		this.batteryEnabled = batteryEnabled;
	}

	public void setNetworkEnabled(boolean networkEnabled) {
		this.networkEnabled = networkEnabled;
	}

	/**
	 * Milliseconds; OptionsParser stores -1 here for "unlimited".
	 */
	public void setSessionLengthCap(long sessionLengthCap) {
		this.sessionLengthCap = sessionLengthCap;
	}

	/**
	 * ScreenshotCapturer reads this once, in its constructor, to seed its IntervalAdjuster, so a
	 * later change does not reach an existing capturer.
	 */
	public void setScreenshotInterval(long screenshotInterval) {
		this.screenshotInterval = screenshotInterval;
	}

	public void setShakeEnabled(boolean shakeEnabled) {
		this.shakeEnabled = shakeEnabled;
	}

	public void setVideoFrontCamera(boolean videoFrontCamera) {
		this.videoFrontCamera = videoFrontCamera;
	}

	/**
	 * Likewise read once by ScreenshotCapturer's constructor and passed to its ViewCapturer's
	 * setEditTextsOnly.
	 */
	public void setHideUserInput(boolean hideUserInput) {
		this.hideUserInput = hideUserInput;
	}

	public void setRecordOnBackground(boolean recordOnBackground) {
		this.recordOnBackground = recordOnBackground;
	}

	public void setAnonymousEnabled(boolean anonymousEnabled) {
		this.anonymousEnabled = anonymousEnabled;
	}

	public void setTesterEmailVerify(boolean testerEmailVerify) {
		this.testerEmailVerify = testerEmailVerify;
	}

	public void setAnrEnabled(boolean anrEnabled) {
		this.anrEnabled = anrEnabled;
	}

	public void setProcessEnabled(boolean processEnabled) {
		this.processEnabled = processEnabled;
	}

	@Override
	public boolean isProcessEnabled() {
		return processEnabled;
	}

	public void setActionsEnabled(boolean actionsEnabled) {
		this.actionsEnabled = actionsEnabled;
	}

	@Override
	public boolean isActionsEnabled() {
		return actionsEnabled;
	}

	@Override
	public long getSessionLengthCap() {
		return sessionLengthCap;
	}

	@Override
	public long getScreenshotInterval() {
		return screenshotInterval;
	}

	@Override
	public String toString() {
		// Format specifiers and arguments are matched by position, so a new field needs both added
		// at the same place; a missing argument throws MissingFormatArgumentException and a %d
		// given a boolean throws IllegalFormatConversionException. Some labels differ from field
		// names: shakeEnabled prints as shakeForFeedback and testerEmailVerify as
		// testerEmailVerifyNeeded.
		return String.format(
				"Options{jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, videoEnabled=%b, " +
						"videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, cpuEnabled=%b, phoneSignalEnabled=%b, " +
						"gpsEnabled=%b, wifiEnabled=%b, microphoneEnabled=%b, batteryEnabled=%b, " +
						"networkEnabled=%b, sessionLengthCap=%d," +
						"screenshotInterval=%d, " +
						"shakeForFeedback=%b, hideUserInput=%b, recordOnBackground=%b, anonymousEnabled=%b, " +
						"testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b}",
				jpegQuality, logcatEnabled, memoryEnabled, videoEnabled,
				videoOnlyWifiEnabled, dataOnlyWifiEnabled, cpuEnabled, phoneSignalEnabled,
				gpsEnabled, wifiEnabled, microphoneEnabled, batteryEnabled,
				networkEnabled, sessionLengthCap, screenshotInterval, shakeEnabled,
				hideUserInput, recordOnBackground, anonymousEnabled, testerEmailVerify, anrEnabled, recordAudioEnabled
		);
	}

}
