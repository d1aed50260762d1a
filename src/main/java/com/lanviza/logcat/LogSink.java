/*
 * Receives parsed log lines as level, tag and message, and a notice when a reader gives up.
 */
package com.lanviza.logcat;

public interface LogSink {
    public void onLogLine(String level, String tag, String message);
    public void onReaderStopped();
}
