package com.lanviza;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.api.ApiClient;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session settings read from a bundled assets JSON; tester id, secret, options and previous
 * session tokens are kept in SharedPreferences.
 */
public class SessionConfig {

    public static final String PREFERENCES_NAME = "lanviza.preferences";
    private static final String SESSION_FILE = "lanviza_session.json";

    /** Session configuration JSON, as read from the assets file */
    private final String sessionJson;

    private final int projectId;
    private final int buildId;

    /** Obtained from disk */
    private static int testerId;

    /** The tester's secret */
    private String secret;

    /** The options string */
    private String options;

    /** The server endpoint */
    private final String serverEndpoint;

    /** The app token passed in on creation */
    private final String appToken;

    private final SharedPreferences preferences;

    /**
     * Only the first line of the asset is read, so the JSON must fit on one line.
     */
    public static SessionConfig load(Context context, String appToken) throws IOException, JSONException {
        InputStream inputStream = context.getAssets().open(SESSION_FILE);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String json = br.readLine();
        br.close();
        return new SessionConfig(context, json, appToken);
    }

    public SessionConfig(Context context, String json, String appToken) throws JSONException {

        // The application context keeps the preferences from holding on to an Activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        //
        // Obtain data from our disk storage
        //

        sessionJson = json;
        JSONObject session = new JSONObject(json);
        // Missing keys default to -1 for ids and "" for strings.
        projectId = session.optInt("project", -1);
        buildId = session.optInt("build", -1);
        testerId = session.optInt("tester", -1);
        secret = session.optString("secret", "");
        // The system property "lanviza.serverEndpoint", when set, points a run at another server.
        serverEndpoint = System.getProperty("lanviza.serverEndpoint", session.optString("serverEndpoint", ""));
        this.appToken = appToken;
        // Must run after buildId is set, because getStoredOptions compares the stored build
        // against it.
        options = getStoredOptions();

        // Options saved for this build win over the asset file; after construction options is
        // never null.
        if (options == null) {
            // not found in storage? then use value from config file
            options = session.optString("options", "");
        }

        // Only a tester id of exactly 0 falls back to the stored one; a missing key gives -1 and
        // is kept.
        if (testerId == 0) {
            SharedPreferences prefs = getPreferences();
            testerId = prefs.getInt("testerId", 0);
            secret = prefs.getString("secret", secret);
        }

    }

    /**
     * Fetches options that are locally stored.
     * @return A String containing locally stored options. Null if nothing there (or options obsolete).
     */
    private String getStoredOptions() {
        SharedPreferences prefs = getPreferences();

        int storedBuildId = prefs.getInt("buildId", -1);

        // Stored options are invalid if no current or obsolete buildId.
        return (storedBuildId != -1 && storedBuildId == buildId) ? prefs.getString("options", null) : null;
    }

    /**
     * Saves a new tester id and secret.
     * @param id
     */
    public void saveTester(int id, String secret) {
        // commit() writes synchronously, so the values are on disk when this returns.
        SharedPreferences.Editor editor = getPreferences().edit();

        SessionConfig.testerId = id;
        this.secret = secret;

        editor.putInt("testerId", id);
        editor.putString("secret", secret);
        editor.commit();
    }

    /**
     * Saves the options string into internal storage.
     * @param options
     */
    public void saveOptions(String options) {
        SharedPreferences.Editor editor = getPreferences().edit();

        editor.putString("options", options);
        // Ties the options to a build so getStoredOptions ignores them once the build changes.
        editor.putInt("buildId", buildId);  // store build which those options are valid for
        editor.commit();
    }

    /**
     * The options string
     */
    public String getOptions() {
        return options;
    }

    /**
     * Checks if an options string contains the given key
     * (e.g. "key" in "key,video=wifi")
     */
    public boolean hasOption(String key) {
        // Matches whole comma-separated entries only: "video" does not match "video=wifi".
        String[] parts = getOptions().split(",");
        if (parts != null) {
            for (String part : parts) {
                if (part.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The project id */
    public int getProjectId() {
        return projectId;
    }

    /** Build UID */
    public int getBuildId() {
        return buildId;
    }

    /** The tester id */
    public int getTesterId() {
        return testerId;
    }

    /** The tester's secret */
    public String getSecret() {
        return secret;
    }

    /** The server endpoint */
    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public String getAppToken() {
        return appToken;
    }

    /** The parts of the "tester-project-build-secret" token, in that order */
    public int getFirstTokenPart() {
        return testerId;
    }

    public int getSecondTokenPart() {
        return projectId;
    }

    public int getThirdTokenPart() {
        return buildId;
    }

    public String getLastTokenPart() {
        return secret;
    }

    @Override
    public String toString() {
        return sessionJson != null ? sessionJson : "[]";
    }

    private SharedPreferences getPreferences() {
        return preferences;
    }

    public static int loadTesterId(Context context) {
        // Reads from disk only while the shared static id is still 0.
        if (testerId == 0) {
            Context appContext = context.getApplicationContext();
            // retrieve from disk
            SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            testerId = prefs.getInt("testerId", 0);
        }
        return testerId;
    }

    public void reportSessionEnd(String sessionToken) {
        ApiClient apiClient = new ApiClient(appToken);

        RequestParams params = new RequestParams();

        params.put("sessionToken", sessionToken);
        params.put("endTime", String.valueOf(System.currentTimeMillis()));

        apiClient.sendConfig(params, new ResponseHandler());
    }

    /**
     * A non-null appSessionId is appended to the key so each app session keeps its own token. The
     * entry is removed after reading, so a second call returns null.
     */
    public String popPreviousSessionToken(String appSessionId) {

        String key = "previousSessionToken";
        if (appSessionId != null) {
            key = key + appSessionId;
        }

        String lastSessionToken = getPreferences().getString(key, null);

        // remove it, so we won't use it again
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();

        return lastSessionToken;
    }

    /**
     * Uses the same key rule as popPreviousSessionToken.
     */
    public void saveSessionToken(String sessionToken, String appSessionId) {
        String key = "previousSessionToken";

        if (appSessionId != null) {
            key = key + appSessionId;
        }

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, sessionToken);
        editor.commit();
    }

    public int getStoredBuildId() {
        return getPreferences().getInt("buildId", -1);
    }

    /**
     * Also overwrites the build id that saved options are matched against.
     */
    public void saveBuildId(int buildId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("buildId", buildId);
        editor.commit();
    }
}
