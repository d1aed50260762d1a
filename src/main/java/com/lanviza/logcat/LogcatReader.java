/*
 * Base thread for log readers: it names the thread and records this process's pid and uid. On
 * construction it also kills logcat processes already running under the same uid. Subclasses do
 * the reading in run and report to listener. pause and resumeReading flip a volatile flag that run
 * checks.
 */
package com.lanviza.logcat;

import android.util.Log;

import com.lanviza.util.ProcessUtils;

import java.io.IOException;
import java.util.List;

public abstract class LogcatReader extends Thread {

    protected static final String THREAD_NAME = "lanviza-logcat-reader";

    protected LogSink listener;
    /**
     * Not volatile; only the reader thread itself writes and reads it.
     */
    protected boolean hasOutput;
    protected int pid;
    protected int uid;
    protected volatile boolean paused;

    public LogcatReader(LogSink listener) {
        this.hasOutput = false;
        this.paused = false;

        this.listener = listener;
        setName(THREAD_NAME);

        // Both ids come from the process that constructs the reader, which is the process the
        // readers filter for.
        pid = android.os.Process.myPid();
        uid = android.os.Process.myUid();

        // Runs synchronously in the constructor, so it is finished before the thread is started.
        killStaleProcesses(uid);
    }

    public void pause() {
        this.paused = true;
    }

    public void resumeReading() {
        this.paused = false;
    }

    private void killStaleProcesses(int uid) {
        List<String> processIds = ProcessUtils.listProcessIds();

        for (String pid : processIds) {
            // Integer.valueOf throws NumberFormatException for a non-numeric entry, and that
            // exception leaves the constructor.
            int pidint = Integer.valueOf(pid);
            boolean isKillable = ProcessUtils.isLogcatProcess(pidint, uid);

            if (isKillable) {
                try {
                    // Each kill -9 runs as a separate command, and its exit status is not checked.
                    Runtime.getRuntime().exec("kill -9 " + pid);
                } catch (IOException ioe) {
                    Log.e("TESTFAIRYSDK", "E", ioe);
                }
            }
        }
    }

    /**
     * Kill all logcat processes of a specific uid
     */
    private void killProcessesOfUid(int uid) {
        // A null result means there is nothing to kill; otherwise a comma-separated list of pids
        // is expected.
        String processIds = ProcessUtils.getLogcatPids(uid);
        if (processIds == null)
            return;

        String[] pids = processIds.split(",");
        for (int i = 0; i < pids.length; i++) {
            try {
                Runtime.getRuntime().exec("kill -9 " + pids[i]);
            } catch (IOException ioe) {
                Log.e("TESTFAIRYSDK", "E", ioe);
            }
        }
    }
}
