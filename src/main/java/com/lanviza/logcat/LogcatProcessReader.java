/*
 * Reads this app's log output by running a logcat child process and parsing its text lines on this
 * thread. Each line that fits the level/tag(pid): message layout and carries this process's pid
 * goes to the listener. Other lines are dropped, and no lines are matched while paused. When the
 * output ends, the listener is told only if no line at all arrived, and the child is destroyed on
 * every exit path.
 */
package com.lanviza.logcat;

import android.util.Log;

import com.lanviza.StringTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatProcessReader extends LogcatReader {
    /**
     * Groups are: 1, a one-character level; 2, the tag, which may contain spaces and is trimmed
     * later; 3, the pid in parentheses; 4, the message after the colon and an optional space.
     * Example: "D/MyTag( 1234): hello" gives D, MyTag, 1234 and hello.
     */
    private static final Pattern LOGCAT_LINE_PATTERN = Pattern.compile("^(\\w)\\/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");
    private static final String LOGCAT_COMMAND = StringTable.LOGCAT_COMMAND;

    public LogcatProcessReader(LogSink listener) {
        super(listener);
    }

    public void run() {
        Process process = null;
        try {
            String lvl;

            process = Runtime.getRuntime().exec(LOGCAT_COMMAND);

            // pid comes from the base class and is this process's own id.
            String pidAsString = String.valueOf(pid);
            BufferedReader readerInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while (true) {
                String line = readerInput.readLine();

                if (line == null) {
                    break;
                }

                // Lines that arrive while paused are still read and then discarded, so they are
                // not replayed after resumeReading.
                if (!paused) {
                    Matcher matchLine = LOGCAT_LINE_PATTERN.matcher(line);

                    if (matchLine.matches()) {
                        String currentPid = matchLine.group(3);
                        if (pidAsString.equals(currentPid)) {
                            String logLine = matchLine.group(4);
                            String currentTag = matchLine.group(2).trim();
                            lvl = matchLine.group(1);
                            listener.onLogLine(lvl, currentTag, logLine);
                        }
                    }
                }

                // Sleeps 1 ms per line. hasOutput is set for every line, whether or not it
                // matched, and even while paused.
                Thread.sleep(1);
                hasOutput = true;
            }

            // readLine returned null, so the output has ended; waitFor then waits for the child to
            // exit.
            process.waitFor();

            if (!hasOutput) {
                // we got no logs at all, notify that we have failed
                listener.onReaderStopped();
            }
        } catch (InterruptedException ie) {
            // Each failure, including OutOfMemoryError, is only logged, and the listener is not
            // called on these paths.
            Log.e("TESTFAIRYSDK", "InterruptedException", ie);
        } catch (IOException e) {
            Log.e("TESTFAIRYSDK", "IOException", e);
        } catch (OutOfMemoryError e) {
            Log.e("TESTFAIRYSDK", "OutOfMemoryError", e);
        } catch (Throwable e) {
            Log.e("TESTFAIRYSDK", "Throwable", e);
        } finally {
            // Ends the logcat child and closes its streams however the loop ended.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
