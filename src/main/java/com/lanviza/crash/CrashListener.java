package com.lanviza.crash;

/**
 * GlobalCrashHandler calls this for the first uncaught exception only. It runs on the crashing
 * thread before the earlier default handler.
 */
public interface CrashListener {
    /**
     *  Called when a crash/unhandled exception occurs.
     *
     * @param thread    The thread
     * @param throwable The exception, error or throwable object
     */
    void onCrash(Thread thread, Throwable throwable);
}
