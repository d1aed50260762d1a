package com.lanviza.options;

/**
 * The recording options a session start hands out (see OptionsParser).
 */
public interface RecordingOptions {
    int getJpegQuality();

    boolean getLogcatEnabled();

    boolean getMemoryEnabled();

    boolean getVideoEnabled();

    boolean getVideoOnlyWifiEnabled();

    boolean getDataOnlyWifiEnabled();

    boolean getCpuEnabled();

    boolean getPhoneSignalEnabled();

    boolean getGpsEnabled();

    boolean getWifiEnabled();

    boolean getMicrophoneEnabled();

    boolean getRecordAudioEnabled();

    boolean getBatteryEnabled();

    boolean getNetworkEnabled();

    boolean getShakeEnabled();

    boolean getVideoFrontCamera();

    boolean getHideUserInput();

    boolean getRecordOnBackground();

    boolean getAnonymousEnabled();

    boolean getTesterEmailVerify();

    boolean getAnrEnabled();

    float getScreenshotScale();

    long getSessionLengthCap();

    long getScreenshotInterval();

    /**
     * These two use the is prefix unlike the other getters; implementers and callers must use the
     * names exactly as declared.
     */
    boolean isProcessEnabled();

    boolean isActionsEnabled();
}
