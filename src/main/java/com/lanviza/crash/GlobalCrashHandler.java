/*
 * Routes the process's uncaught exceptions to one static CrashListener, then to the handler that
 * was the default before install. A static flag lets only the first crash reach the listener; any
 * later one goes straight to previousHandler.
 */
package com.lanviza.crash;

public class GlobalCrashHandler {
    /**
     * Set on the first crash and never cleared.
     */
    private static boolean handling = false;
    private static Thread.UncaughtExceptionHandler defaultHandler = null;
    private static Thread.UncaughtExceptionHandler previousHandler = null;
    private static final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            handleUncaught(thread, throwable);
        }
    };

    private static CrashListener listener;


    public static boolean isHandling() {
        return handling;
    }

    public static void install(CrashListener listener) {
        GlobalCrashHandler.listener = listener;
        // Installing again while already the default only swaps the listener.
        if (Thread.getDefaultUncaughtExceptionHandler() != handler) {
            // The first install fills both slots with the earlier default.
            previousHandler = defaultHandler != null ? defaultHandler : Thread.getDefaultUncaughtExceptionHandler();
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private static void handleUncaught(Thread thread, Throwable throwable) {
        if (handling) {
            // a crash is already being handled: pass this one to the handler installed before
            previousHandler.uncaughtException(thread, throwable);
        } else {
            handling = true;
            // invoke listener
            if (listener != null) {
                // Runs on the crashing thread, before the earlier default handler sees the crash.
                listener.onCrash(thread, throwable);
            }
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
