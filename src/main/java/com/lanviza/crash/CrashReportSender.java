/*
 * A worker thread that posts one crash as a URL-encoded form to the crash-report method of a
 * server, and is used by CrashHandler.sendCrashWithoutSession, which starts it and joins it when
 * no session has begun. The endpoint comes from uploadClient's base URL if one was given, else
 * from projectInfo, else from a built-in default. The form carries project, build and tester IDs,
 * any device data, a timestamp, the SDK build, the message and the stack trace. Any Exception
 * while building or posting is logged, so run does not throw one.
 */
package com.lanviza.crash;

import com.lanviza.SdkConstants;
import android.util.Log;

import com.lanviza.SessionConfig;
import com.lanviza.StringTable;
import com.lanviza.api.ApiClient;
import com.lanviza.util.StackTraces;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CrashReportSender extends Thread {
    private final SessionConfig projectInfo;
    private final ApiClient uploadClient;
    private final Thread thread;
    private final Throwable throwable;
    private final JSONObject deviceData;

    public CrashReportSender(Thread thread, Throwable throwable, SessionConfig projectInfo, JSONObject deviceData) {
        this(thread, throwable, projectInfo, deviceData, null);
    }

    public CrashReportSender(Thread thread, Throwable throwable, SessionConfig projectInfo, JSONObject deviceData, ApiClient uploadClient) {
        this.thread = thread;
        this.throwable = throwable;
        this.projectInfo = projectInfo;
        this.deviceData = deviceData;
        this.uploadClient = uploadClient;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used
     * to create a thread, starting the thread causes the object's
     * <code>run</code> method to be called in that separately executing
     * thread.
     * <p>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     *
     * @see Thread#run()
     */
    @Override
    public void run() {
        try {
            // Fallback used only when both uploadClient and projectInfo are null.
            String endpoint = "https://app.lanviza.com/services/?method=" + StringTable.CRASH_REPORT_METHOD;
            if (null == uploadClient) {
                if (null != projectInfo) {
                    endpoint = projectInfo.getServerEndpoint() + "?method=" + StringTable.CRASH_REPORT_METHOD;
                }
            } else {
                // uploadClient wins over projectInfo even when both are set.
                endpoint = uploadClient.baseUrl + "?method=" + StringTable.CRASH_REPORT_METHOD;
            }

            Log.d("TESTFAIRYSDK", "Sending crash to " + endpoint);

            HttpClient client = new DefaultHttpClient();

            HttpPost post = new HttpPost(endpoint);
            // Sixteen is only the starting capacity; at most eight pairs are added below.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(16);

            // Without projectInfo the three ID fields are left out entirely rather than sent
            // empty.
            if (null != projectInfo) {
                pairs.add(new BasicNameValuePair("projectId", String.valueOf(this.projectInfo.getProjectId())));
                pairs.add(new BasicNameValuePair("buildId", String.valueOf(this.projectInfo.getBuildId())));
                pairs.add(new BasicNameValuePair("testerId", String.valueOf(this.projectInfo.getTesterId())));
            }

            // An empty JSON object counts as absent, so "{}" is never sent.
            if ((deviceData != null) && (deviceData.length() > 0)) {
                pairs.add(new BasicNameValuePair("deviceData", deviceData.toString()));
            }

            // Whole seconds, truncated: 12999 ms gives 12.
            final long timestamp = System.currentTimeMillis() / 1000;

            pairs.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
            pairs.add(new BasicNameValuePair(StringTable.SDK_VERSION_KEY, SdkConstants.SDK_BUILD));
            pairs.add(new BasicNameValuePair("message", throwable.getMessage()));
            pairs.add(new BasicNameValuePair("stackTrace", StackTraces.getStackTraceString(throwable)));

            post.setEntity(new UrlEncodedFormEntity(pairs));
            // The response is not read; success and failure look the same here.
            client.execute(post);

        } catch (Exception e) {
            // Errors other than Exception still escape, into the caller's join.
            Log.v("TESTFAIRYSDK", "Exception within a crash, how unfortunate", e);
        }
    }
}
