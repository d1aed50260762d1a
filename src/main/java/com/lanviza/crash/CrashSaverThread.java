package com.lanviza.crash;

import android.util.Log;

import com.lanviza.FeedbackPayload;
import com.lanviza.SessionConfig;
import com.lanviza.api.ApiClient;
import com.lanviza.api.FileDeleteCallback;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.util.FileUtils;
import com.lanviza.util.StackTraces;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the incoming crash to a stack trace file and sends it to the server
 */
public class CrashSaverThread extends Thread {
    private final Thread thread;
    private final Throwable throwable;
    private final SessionConfig projectInfo;
    private final FeedbackPayload sessionInfo;
    private final String storageDir;
    private final ApiClient uploadClient;
    /**
     * Used when no file was saved; the response is ignored. A saved file is deleted once its send
     * succeeds, else it stays until CrashHandler.sendStoredReport sends it successfully.
     */
    private ResponseHandler callback = new ResponseHandler() {
        @Override
        public void onSuccess(String s) {

        }
    };

    public CrashSaverThread(Thread thread, Throwable throwable, String storePath, SessionConfig projectInfo, FeedbackPayload sessionInfo) {
        this(thread, throwable, storePath, projectInfo, sessionInfo, null);
    }

    public CrashSaverThread(Thread thread, Throwable throwable, String storePath, SessionConfig projectInfo, FeedbackPayload sessionInfo, ApiClient uploadClient) {
        this.thread = thread;
        this.throwable = throwable;
        this.storageDir = storePath;
        this.projectInfo = projectInfo;
        this.sessionInfo = sessionInfo;
        this.uploadClient = uploadClient;
    }

    private File writeStackTraceFile(String sessionToken, JSONObject sessionData) throws JSONException {
        if (storageDir != null) {
            // The name uses sessionInfo's label, not the sessionToken argument. run passes that
            // same label, so the name and content agree. The prefix must match CrashHandler's
            // filter.
            File file = new File(storageDir + "/lanviza-stacktrace." + sessionInfo.getLabel() + "." + System.currentTimeMillis());

            JSONObject st = new JSONObject();
            st.put("sessionToken", sessionToken);
            st.put("data", sessionData);

            FileUtils.tryWriteFile(file, st.toString().getBytes());

            Log.i("TESTFAIRYSDK", "Saved stack trace to " + file.getAbsolutePath());
            return file;
        }
        return null;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used
     * to create a thread, starting the thread causes the object's
     * <code>run</code> method to be called in that separately executing
     * thread.
     * <p/>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     *
     * @see Thread#run()
     */
    @Override
    public void run() {
        // Throwable is caught so no error escapes this thread while the crashing thread is joined
        // on it. sessionInfo must be non-null.
        try {
            String stackTrace = StackTraces.getStackTraceString(throwable);
            String message = StackTraces.firstLine(stackTrace);
            JSONObject sessionData = new JSONObject();
            // Whole seconds, e.g. 1700000000123 ms becomes 1700000000.
            sessionData.put("timestamp", System.currentTimeMillis() / 1000);
            sessionData.put("message", message);
            sessionData.put("stackTrace", stackTrace);

            // Writing before the send keeps the crash on disk if the upload fails or the process
            // ends first.
            File saved = writeStackTraceFile(sessionInfo.getLabel(), sessionData);
            ResponseHandler callback = saved != null ? new FileDeleteCallback(saved.getAbsolutePath()) : this.callback;

            Log.i("TESTFAIRYSDK", "Sending crash " + sessionData.toString());

            RequestParams params = new RequestParams();
            params.put("sessionToken", sessionInfo.getLabel());
            params.put("data", sessionData.toString());

            if (null == uploadClient) {
                // Without an injected client, projectInfo must be non-null to supply the endpoint.
                ApiClient apiClient = new ApiClient(projectInfo.getServerEndpoint());
                apiClient.sendSessionInfo(params, callback);
            } else {
                uploadClient.sendSessionInfo(params, callback);
            }
        } catch (Throwable t) {
            Log.e("TESTFAIRYSDK", "Ouch! JSON Exception", t);
        }
    }
}
