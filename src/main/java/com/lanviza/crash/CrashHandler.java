package com.lanviza.crash;

import android.util.Log;

import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.util.FileUtils;
import com.lanviza.util.PrefixFilenameFilter;

import java.io.File;

import org.json.JSONObject;

/**
 * Reports an uncaught exception, saved with its session or sent directly when there is none. It
 * then passes the exception to the handler that was default before install.
 */
public class CrashHandler {
    /**
     * Static, so it is shared by every instance. It is set on the first crash and never reset, so
     * later crashes go straight to previousHandler.
     */
    private static boolean handling = false;
    private final com.lanviza.events.EventManager sessionStore;
    private final com.lanviza.session.FeedbackTracker sessionProvider;
    private final ApiClient uploadClient;
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private Thread.UncaughtExceptionHandler previousHandler = null;
    private final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            handleUncaught(thread, throwable);
        }
    };

    public CrashHandler(com.lanviza.events.EventManager sessionStore, com.lanviza.session.FeedbackTracker sessionProvider, ApiClient uploadClient) {
        this.sessionStore = sessionStore;
        this.sessionProvider = sessionProvider;
        this.uploadClient = uploadClient;
    }

    public CrashHandler(com.lanviza.events.EventManager sessionStore, com.lanviza.session.FeedbackTracker sessionProvider) {
        this(sessionStore, sessionProvider, null);
    }

    public static boolean isHandling() {
        return handling;
    }

    public void installHandler() {
        // The guard stops a repeated install from capturing this handler as defaultHandler, which
        // would make it forward to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != handler) {
            // Each real install shifts the earlier default down a slot; the first fills both slots
            // with it. previousHandler receives crashes raised while one is being handled.
            previousHandler = defaultHandler != null ? defaultHandler : Thread.getDefaultUncaughtExceptionHandler();
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    public void sendStoredCrashes(String storagePath) {
        try {
            Log.v("TESTFAIRYSDK", "Absolute path: " + storagePath);
            if (storagePath == null) {
                return;
            }

            File f = new File(storagePath + "/");
            // Only names starting with this prefix are picked, the prefix CrashSaverThread writes.
            // File.list returns null when the path is not a readable directory.
            String[] files = f.list(new PrefixFilenameFilter("lanviza-stacktrace"));
            if (files != null && files.length > 0) {
                logDebug("Found " + files.length + " traces");

                // sendStoredReport catches its own errors, so one bad file does not stop the rest.
                for (String file : files) {
                    sendStoredReport(storagePath + "/" + file);
                }

            } else {
                logDebug("No previous stack traces found");
            }
        } catch (Exception e) {
            logError("Can't send old exceptions", e);
        }

    }

    private void handleUncaught(Thread thread, Throwable throwable) {
        if (handling) {
            // a crash is already being handled: pass this one to the handler installed before
            previousHandler.uncaughtException(thread, throwable);
            return;
        }

        // The flag is set before reporting, so a crash thrown by the reporting code itself takes
        // the branch above.
        handling = true;

        // if no session has started yet, send the crash to server directly
        if (sessionProvider.getPayload() == null) {
            Log.v("TESTFAIRYSDK", "Uncaught exception before session started");
            sendCrashWithoutSession(thread, throwable);
        } else {
            sendCrashReport(thread, throwable);
        }

        // This runs last, so the joined report threads have finished before the earlier handler
        // gets the exception.
        defaultHandler.uncaughtException(thread, throwable);
    }

    /**
     * Stores the crash report in a file and sends it
     *
     * @param thread    The uncaught exception thread
     * @param throwable The uncaught exception throwable
     */
    private void sendCrashReport(Thread thread, Throwable throwable) {
        try {
            Thread t = new CrashSaverThread(thread, throwable, sessionProvider.getFilesDirPath(), sessionProvider.getSessionConfig(), sessionProvider.getPayload(), uploadClient);
            t.start();
            // join blocks the crashing thread until the file is written and the send is issued.
            t.join();
            // This is skipped when join is interrupted.
            sessionStore.flush();
        } catch (InterruptedException ex) {
            Log.v("TESTFAIRYSDK", "InterruptException during a crash", ex);
        }
    }

    /**
     * Sends the crash straight to the server. Used when no session has started yet.
     *
     * @param thread    The uncaught exception thread
     * @param throwable The uncaught exception throwable
     */
    private void sendCrashWithoutSession(Thread thread, Throwable throwable) {
        try {
            Thread t = new CrashReportSender(thread, throwable, sessionProvider.getSessionConfig(), sessionProvider.getDeviceData(), uploadClient);
            t.start();
            t.join();
        } catch (Throwable ex) {
            Log.v("TESTFAIRYSDK", "Exception within a crash, how unfortunate", ex);
        }
    }

    /**
     * Send stored stack traces, generated by {@link #sendCrashReport(Thread, Throwable)} in case of
     * a crash.
     *
     * @param sessionStorePath The path to the stored stack trace file.
     */
    private void sendStoredReport(String sessionStorePath) {
        try {
            Log.v("TESTFAIRYSDK", "Sending " + sessionStorePath);
            final File file = new File(sessionStorePath);
            // The file must hold JSON with "sessionToken" and "data". A missing "data" throws
            // JSONException, which is logged, and the file is kept.
            String sessionStoreContent = FileUtils.readFile(file);
            logDebug("Read this from file: '" + sessionStoreContent + "'");

            // Object boxing the session token with the data within
            JSONObject sessionJson = new JSONObject(sessionStoreContent);

            // Make sure a session token was found
            if (!sessionJson.has("sessionToken")) {
                logDebug("NO SESSION TOKEN!");
                // A file without a token is skipped and stays on disk, so every call retries it.
                return;
            }

            logDebug("Sending crash report with sessionToken " + sessionJson.getString("sessionToken"));

            RequestParams params = new RequestParams();
            params.put("sessionToken", sessionJson.getString("sessionToken"));
            params.put("data", sessionJson.getString("data"));
            ResponseHandler callback = new ResponseHandler() {
                @Override
                public void onSuccess(String s) {
                    try {
                        logDebug("Late-crash report sent back successfully, deleting " + file.getAbsolutePath());
                        // The file is deleted only after a successful send. Failed sends stay for
                        // the next sendStoredCrashes.
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            };

            if (null == this.uploadClient) {
                // Without an injected client, one is built from the session config's endpoint,
                // which must then be non-null.
                ApiClient apiClient = new ApiClient(sessionProvider.getSessionConfig().getServerEndpoint());
                apiClient.sendSessionInfo(params, callback);
            } else {
                uploadClient.sendSessionInfo(params, callback);
            }
        } catch (Exception e) {
            logError("Could not read stack trace data from " + sessionStorePath, e);
        }
    }

    private static void logDebug(String msg) {
        Log.v("TESTFAIRYSDK", msg);
    }

    private static void logError(String msg, Throwable ex) {
        Log.e("TESTFAIRYSDK", msg, ex);
    }
}
