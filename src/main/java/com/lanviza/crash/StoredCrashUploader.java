/*
 * Persists crashes as files under storageDir and uploads them through uploadClient.sendData.
 * reportCrash writes a file holding a sessionToken and the crash data, then sends it with a
 * FileDeleteCallback so a successful send removes the file. sendSavedCrashes lists any such files
 * still on disk, parses each and uploads it with its own delete callback, so a crash whose first
 * send failed is sent again on a later call. A file that can't be read or parsed is logged and
 * skipped, and the rest are still tried.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.api.ApiClient;
import com.lanviza.api.FileDeleteCallback;
import com.lanviza.util.FileUtils;
import com.lanviza.util.PrefixFilenameFilter;
import com.lanviza.util.StackTraces;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves crashes as JSON files named lanviza-stacktrace.<token>.<millis> in storageDir and
 * uploads them through uploadClient.
 */
public class StoredCrashUploader {
    private final String storageDir;
    private final ApiClient uploadClient;

    public StoredCrashUploader(ApiClient uploadClient, String storageDir) {
        this.uploadClient = uploadClient;
        this.storageDir = storageDir;
    }

    public void sendSavedCrashes() {
        String[] files = listStackTraceFiles();
        // Null covers a missing storageDir, an empty listing and a failed listing alike.
        if (files != null) {
            for (String file : files) {
                try {
                    Log.v("TESTFAIRYSDK", "Sending " + file);
                    // list returns bare names, so the directory is prefixed again here.
                    final File f = new File(storageDir + "/" + file);
                    String sessionStoreContent = FileUtils.readFile(f);
                    logDebug("Read this from file: '" + sessionStoreContent + "'");

                    // Object boxing the session token with the data within
                    JSONObject sessionJson = new JSONObject(sessionStoreContent);

                    // Make sure a session token was found
                    if (!sessionJson.has("sessionToken")) {
                        // A file without a token is not deleted, so each later call finds and logs
                        // it again.
                        logDebug("NO SESSION TOKEN IN " + file);
                    } else {

                        logDebug("Sending crash report with sessionToken " + sessionJson.getString("sessionToken"));

                        // The delete callback ties each upload to its own file, so only files
                        // whose send succeeds disappear.
                        uploadClient.sendData(
                                sessionJson.getString("data"),
                                sessionJson.getString("sessionToken"),
                                new FileDeleteCallback(f.getAbsolutePath())
                        );
                    }
                } catch (Exception e) {
                    logError("Could not read stack trace data from " + file, e);
                }
            }
        }
    }

    /**
     * Returns null instead of an empty array when nothing matches, which sendSavedCrashes treats
     * as nothing to do.
     */
    private String[] listStackTraceFiles() {
        Log.v("TESTFAIRYSDK", "Absolute path: " + storageDir);
        if (storageDir == null) {
            return null;
        }

        try {
            File f = new File(storageDir + "/");
            // PrefixFilenameFilter is given the same prefix that writeStackTraceFile puts on its
            // names.
            String[] files = f.list(new PrefixFilenameFilter("lanviza-stacktrace"));
            if (files != null && files.length > 0) {
                logDebug("Found " + files.length + " traces");
                return files;
            } else {
                logDebug("No previous stack traces found");
            }
        } catch (Exception e) {
            logError("Can't send old exceptions", e);
        }

        return null;
    }

    public void reportCrash(String sessionToken, Throwable throwable) {
        try {
            String stackTrace = StackTraces.getStackTraceString(throwable);
            String message = StackTraces.firstLine(stackTrace);
            JSONObject sessionData = new JSONObject();
            // Seconds, truncated from milliseconds: 12999 ms gives 12.
            sessionData.put("timestamp", System.currentTimeMillis() / 1000);
            sessionData.put("message", message);
            sessionData.put("stackTrace", stackTrace);

            // Null when storageDir is null; the send below then gets no callback and nothing is
            // left to resend.
            File saved = writeStackTraceFile(sessionToken, sessionData);

            Log.i("TESTFAIRYSDK", "Sending crash " + sessionData.toString());

            // A successful send deletes the saved file, so sendSavedCrashes does not send it again.
            uploadClient.sendData(sessionData.toString(), sessionToken, saved != null ? new FileDeleteCallback(saved.getAbsolutePath()) : null);
        } catch (JSONException e) {
            // Only JSON errors are caught here; anything else thrown by the send reaches the
            // caller.
            Log.e("TESTFAIRYSDK", "Ouch! JSON Exception", e);
        }
    }

    private File writeStackTraceFile(String sessionToken, JSONObject sessionData) throws JSONException {
        if (storageDir != null) {
            // With token "abc" at 5000 ms this names storageDir/lanviza-stacktrace.abc.5000; the
            // millisecond suffix keeps two crashes in one session apart.
            File file = new File(storageDir + "/lanviza-stacktrace." + sessionToken + "." + System.currentTimeMillis());

            JSONObject st = new JSONObject();
            st.put("sessionToken", sessionToken);
            // Stored as a nested object under the key "data", beside the token, which
            // sendSavedCrashes reads back by the same two keys.
            st.put("data", sessionData);

            FileUtils.tryWriteFile(file, st.toString().getBytes());

            Log.i("TESTFAIRYSDK", "Saved stack trace to " + file.getAbsolutePath());
            return file;
        }
        return null;
    }

    private static void logDebug(String msg) {
        Log.v("TESTFAIRYSDK", msg);
    }

    private static void logError(String msg, Throwable ex) {
        Log.e("TESTFAIRYSDK", msg, ex);
    }
}
