package com.lanviza.logcat;

/**
 * Receives the level, tag and message of this process's entries, plus stop notices.
 */
public interface LogSink {
    public void onLogLine(String p, String t, String m);
    public void onReaderStopped();
}
