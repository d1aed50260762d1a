/*
 * Reads binary log entries straight from the kernel log device instead of going through a logcat
 * process. Each read is taken as one entry: a header holding the payload length and the sender's
 * pid, then a priority byte, a NUL-terminated tag and the message. Entries from other processes
 * are skipped, and the rest go to the listener with a one-letter level. A watchdog reports
 * stopping if no read has happened within two seconds, and any error closes the file and reports
 * stopping.
 */
package com.lanviza.logcat;

import android.util.Log;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MainLogReader extends LogcatReader {
    public static final String LOG_PATH = "/dev/log/main";

    /**
     * Indexed by the priority byte, from 0 to 7.
     */
    private static final String LEVELS[] = {
            "V", // UNKNOWN
            "V", // DEFAULT
            "V", // VERBOSE
            "D", // DEBUG
            "I", // INFO
            "W", // WARN
            "E", // ERROR
            "A"  // ASSERT
    };

    /**
     * Header bytes 0 and 1 hold the payload length and bytes 4 to 7 the pid, both little-endian.
     * The payload starts at byte 20.
     */
    private static final int HEADER_SIZE = 20; // log_msg struct size
    private static final int BUFFER_SIZE = 4096;

    private FileInputStream logStream;

    /**
     * Volatile because the watchdog reads it on the timer's thread.
     */
    private volatile int readCount = 0;

    private Timer watchdog;

    public MainLogReader(LogSink listener) {
        super(listener);
    }

    /**
     * Returns the index of the first zero byte in the range from (inclusive) to to (exclusive), or
     * -1 if there is none.
     */
    private int indexOfNul(byte[] data, int from, int to) {
        for (int i = from; i < to; i += 1) {
            if (data[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs once and cancels its own timer. A single read before it fires keeps the reader going; a
     * reader paused from the start gets reported as stopped.
     */
    private TimerTask watchdogTask = new TimerTask() {
        @Override
        public void run() {
            watchdog.cancel();
            if (readCount == 0) {
                // we never read from log file
                Log.d("TESTFAIRYSDK", "Logfile watchdog woke up, and no logs were read");
                listener.onReaderStopped();
            }
        }
    };

    public void run() {
        try {
            byte[] dat = new byte[BUFFER_SIZE];
            String tag;
            String log;
            String lvl;
            int priority;

            // try open the system logfile
            logStream = new FileInputStream(LOG_PATH);

            // give up on this reader if nothing was read within two seconds
            watchdog = new Timer("lanviza-log-watchdog");
            watchdog.schedule(watchdogTask, 2000);

            while (true) {

                // While paused nothing is read from the device, and the flag is checked again once
                // a second.
                if (paused) {
                    Thread.sleep(1000);
                    continue;
                }

                // Each read is treated as exactly one whole entry, in a buffer of at most 4096
                // bytes.
                int bytesRead = logStream.read(dat);
                // End of stream is turned into an exception, so the catch below closes the file
                // and reports stopping.
                if (bytesRead < 0) {
                    Log.e("TESTFAIRYSDK", "Can't read from Android log file");
                    throw new EOFException();
                }

                // got log entry
                readCount += 1;

                // match PID
                int entryPid = (dat[4] & 0xFF) | ((dat[5] & 0xFF) << 8) | ((dat[6] & 0xFF) << 16) | ((dat[7] & 0xFF)
                        << 24);
                // entryPid is the little-endian 32-bit value in bytes 4 to 7. Entries from any
                // other process are skipped without being parsed further.
                if (entryPid != pid) {
                    continue;
                }

                // split into messages
                int length = (dat[0] & 0xff) | ((dat[1] & 0xff) << 8);

                // length is the little-endian 16-bit payload size, so the payload ends at
                // HEADER_SIZE + length. The first payload byte is the priority.
                priority = dat[HEADER_SIZE];
                int tagStart = 21;
                int zeroIndeces[] = new int[3]; // tag-message-zero-end
                // The tag runs from byte 21 up to the first NUL inside the payload. With no NUL
                // the index is -1, the String constructor throws, and the catch ends the reader.
                zeroIndeces[0] = indexOfNul(dat, tagStart, HEADER_SIZE + length);

                tag = new String(dat, tagStart, zeroIndeces[0] - tagStart);

                zeroIndeces[1] = indexOfNul(dat, zeroIndeces[0] + 1, HEADER_SIZE + length);
                int messageStart = zeroIndeces[0] + 1;

                // Without a closing NUL, the message runs up to but not including the last byte
                // read.
                if (zeroIndeces[1] == -1) {
                    zeroIndeces[1] = bytesRead - 1;
                }

                // A trailing newline before the end is dropped from the message.
                if (zeroIndeces[1] > 0 && dat[zeroIndeces[1] - 1] == '\n') {
                    zeroIndeces[1] -= 1;
                }

                log = new String(dat, messageStart, zeroIndeces[1] - messageStart);

                // Priorities above 7 fall back to D.
                lvl = "D"; // Log.DEBUG
                if (priority <= 7) {
                    lvl = LEVELS[priority];
                }

                listener.onLogLine(lvl, tag, log);
            }
        } catch (Throwable e) {
            // Any failure, including a missing device file, closes the stream if it was opened and
            // then tells the listener.
            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException e1) {
                    Log.e("TESTFAIRYSDK", "IOException", e1);
                }
            }
            listener.onReaderStopped();
            Log.e("TESTFAIRYSDK", "Throwable", e);
        }
    }
}
