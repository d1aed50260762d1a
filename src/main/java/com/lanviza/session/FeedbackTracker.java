package com.lanviza.session;

import com.lanviza.FeedbackPayload;
import com.lanviza.SessionConfig;

import org.json.JSONObject;

/**
 * What the recording parts read of the running session.
 */
public interface FeedbackTracker {
    boolean isCrashHandling();

    SessionConfig getSessionConfig();

    /** The session's token (label) and endpoint (description); null before the session starts. */
    FeedbackPayload getPayload();

    String getFilesDirPath();

    JSONObject getDeviceData();

    boolean isSessionValid();

    long getStartTimeMillis();

    String getSessionUrl();

    String getCorrelationId();

    String getEmail();

    String getScreenName();
}
