/*
 * Runs one recording session for the host app. begin() gathers system services and device data,
 * then posts a start request; onServerResponse() reads a session token, an upload endpoint and
 * recording options from the reply. Those options decide which hooks installHooks() adds to the
 * HookManager and which timer tasks run: hooks each second, a heartbeat each minute, optional
 * screenshots every 250 ms and an optional session-length stop. Every recorder feeds the shared
 * EventManager, which moves from the start client to the endpoint client once the session exists.
 * Lifecycle callbacks, pause and resume flags, and crash handling all read and change this shared
 * state.
 */
package com.lanviza;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lanviza.screenshot.ScreenshotCapturer;
import com.lanviza.crash.CrashListener;
import com.lanviza.crash.GlobalCrashHandler;
import com.lanviza.crash.StoredCrashUploader;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.api.ApiClient;
import com.lanviza.api.ApiClientFactory;
import com.lanviza.api.NetworkUtil;
import com.lanviza.hooks.ActionHook;
import com.lanviza.hooks.ActivityHook;
import com.lanviza.hooks.ContextHook;
import com.lanviza.hooks.LocationHook;
import com.lanviza.hooks.PhoneStateHook;
import com.lanviza.hooks.ProcessHook;
import com.lanviza.hooks.FrameHook;
import com.lanviza.hooks.HookManager;
import com.lanviza.hooks.SystemHook;
import com.lanviza.hooks.TelephonyHook;
import com.lanviza.hooks.WifiHook;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.PackageUtils;
import com.lanviza.util.ProcessUtils;
import com.lanviza.util.WindowEventTracker;
import com.lanviza.util.StackTraces;
import com.lanviza.events.CrashEvent;
import com.lanviza.events.LogEvent;
import com.lanviza.events.SessionEvent;
import com.lanviza.events.EventManager;
import com.lanviza.logcat.LogSink;
import com.lanviza.logcat.LogcatProcessReader;
import com.lanviza.logcat.LogcatReader;
import com.lanviza.logcat.MainLogReader;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.RecordingOptions;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.FeedbackTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many instance methods dereference fields that begin or the start reply sets, so they expect
 * begin to have run first. Implementing CrashListener lets GlobalCrashHandler route uncaught
 * throwables to onCrash.
 */
public class SessionController implements CrashListener {

    /*package*/ static final int STATE_ZERO = 0;           // state flag 0
    /*package*/ static final int STATE_OFFLINE = 1;        // state flag 1
    /*package*/ static final int STATE_SESSION_LIMIT = 2;  // state flag 2
    /*package*/ static final int STATE_LOG_STOPPED = 3;    // state flag 3
    /*package*/ static final int STATE_BACKGROUND = 4;     // state flag 4


    /**
     * A log line whose tag equals this value carries a view id as its text. logSink adds that id
     * to the screenshot ignore list instead of recording the line.
     */
    private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
    private static final String CHECKPOINT_TAG = "lanviza-checkpoint";
    /**
     * Lines tagged with this or the three names below are dropped by logSink and never become log
     * events.
     */
    private static final String LIBC_NAME = "libc";
    private static final String DALVIK_NAME = "dalvikvm";
    private static final String MEMMALLOC_NAME = "memmalloc";
    private static final String NATIVE_CRYPTO_NAME = "NativeCrypto";
    private static final String DEFAULT_SERVER_URL = "https://api.lanviza.com/services/";
    /**
     * Base URL for the start request. begin passes it to the factory once, so a new value only
     * takes effect if it is assigned before begin runs.
     */
    public static String serverUrl = DEFAULT_SERVER_URL;

    /**
     * Process-wide identity, set at most once by setCorrelationId or identify. Every controller
     * instance reads it through feedbackTracker and sendUserData.
     */
    private static String correlationId = null;
    /**
     * Traits given to identify. sendUserData replaces this map with a filtered copy.
     */
    private static Map correlationData = null;

    /**
     * Set by begin to the application context. A non-null value is also how begin detects a
     * repeated call.
     */
    private Context appContext;
    private String appToken;
    /**
     * Built from a successful start reply and null until then, so feedbackTracker may hand out
     * null early on.
     */
    public SessionConfig sessionConfig;

    private PackageManager packageManager;
    private ActivityManager activityManager;
    private TelephonyManager telephonyManager;
    private SensorManager sensorManager;
    /**
     * Client for the start server. It keeps sending feedback, metrics, app info and crash reports
     * even after events move to endpointClient.
     */
    private ApiClient apiClient;
    /**
     * Both clients come from this factory, so setApiClientFactory must run before begin to affect
     * them.
     */
    private ApiClientFactory apiFactory = new ApiClientFactory();
    /**
     * Exists from construction, so setSessionName and similar calls can add events before begin.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Wall-clock milliseconds taken in begin. It is the base for the session-length check,
     * feedback timestamps and pre-session crash timestamps.
     */
    private long startTime;

    /**
     * Scheduled on the recorder timer every second. It holds the hooks installHooks adds, and they
     * are paused and resumed as a group.
     */
    private HookManager hookManager;
    private LocationHook locationHook;
    /**
     * Created in begin but added to hookManager only when network recording is on. The screenshot
     * listener also reports each sent frame's compressed size to it.
     */
    private FrameHook frameHook;
    /**
     * Created in begin but scheduled only when the options set a length cap.
     */
    private SessionLimitTask sessionLimitTask;
    /**
     * Holds either the main-log file reader or the logcat process reader. logSink swaps the first
     * for the second when it stops.
     */
    private LogcatReader logReader;
    /**
     * Parsed by loadOptions during the start reply. It is null before that, which is why several
     * methods test it first.
     */
    private RecordingOptions sessionOptions;
    private ActivityProvider lifecycleCallbacks;
    /**
     * Uploads crashes saved by earlier runs and reports new ones once a session token exists.
     */
    private StoredCrashUploader crashUploader;
    private FeedbackController feedbackController;
    /**
     * Null unless video recording is enabled. The pause, resume and capture helpers skip their
     * work when it is null.
     */
    private ScreenshotCapturer screenshotTask;
    /**
     * Kept after a code-101 reply so activity pause and resume can dismiss and re-show the dialog.
     */
    private NewVersionDialog versionDialog;
    /**
     * May be set before hooks are installed. installHooks builds a default only when none was set.
     */
    private FeedbackOptions feedbackOptions;
    /**
     * Maps each context to the battery receiver registered on it. WeakHashMap keys do not keep a
     * finished activity alive, and the key check prevents a second registration on the same
     * context.
     */
    private WeakHashMap receiverMap = new WeakHashMap<>();
    /**
     * Holds the session token and endpoint from a successful start. Whether it is null decides if
     * sendUserData, onCrash, getSessionToken and isSessionValid treat a session as existing.
     */
    private FeedbackPayload sessionInfo;
    private ApiClient endpointClient;
    private LanviZa.LogEventFilter logEventFilter = null;
    /**
     * Set before the request goes out, so user data is sent at most once per controller even if
     * that request fails.
     */
    private boolean userDataSent = false;
    /**
     * Starts true. The two network callbacks add an event only when this flag flips, so repeated
     * stops or sends do not add duplicates.
     */
    private boolean dataNetworkAvailable = true;
    /**
     * Last screen name recorded, compared by setSessionName to skip repeats.
     */
    private String sessionNameValue = null;

    /**
     * This flag and recordingPaused are independent reasons to stop. resumeAll restarts only when
     * both are false, so returning to the foreground while the app has paused recording keeps it
     * off.
     */
    private boolean inBackground = false;
    private boolean recordingPaused = false;

    /**
     * Taken from the start reply when present, and null otherwise.
     */
    private String sessionUrl;

    /**
     * Gives feedback, action and screenshot code a view of the session. Each getter reads the
     * controller's fields at call time, so later changes show through.
     */
    private final FeedbackTracker feedbackTracker = new FeedbackTracker() {
        @Override
        public boolean isCrashHandling() {
            return GlobalCrashHandler.isHandling();
        }

        @Override
        public SessionConfig getSessionConfig() {
            return sessionConfig;
        }

        @Override
        public FeedbackPayload getPayload() {
            return sessionInfo;
        }

        @Override
        public String getFilesDirPath() {
            File filesDir = appContext.getFilesDir();
            return filesDir != null ? filesDir.getAbsolutePath() : null;
        }

        @Override
        public JSONObject getDeviceData() {
            return collectDeviceInfo();
        }

        @Override
        public boolean isSessionValid() {
            // True only once a session token exists, and, when a cap is set, while the current
            // time is within startTime plus the cap; -1 means no cap. Example: startTime 1000 and
            // a cap of 60000 stay valid up to 61000.
            return sessionInfo != null
                    && (sessionOptions.getSessionLengthCap() == -1 || System.currentTimeMillis() <= startTime + sessionOptions.getSessionLengthCap());
        }

        @Override
        public long getStartTimeMillis() {
            return startTime;
        }

        @Override
        public String getSessionUrl() {
            return sessionUrl;
        }

        @Override
        public String getCorrelationId() {
            return SessionController.correlationId;
        }

        @Override
        public String getEmail() {
            // Null when identify never supplied traits, including when only setCorrelationId was
            // used.
            if (SessionController.correlationData == null) {
                return null;
            }
            return (String) SessionController.correlationData.get("email");
        }

        @Override
        public String getScreenName() {
            return sessionNameValue;
        }
    };

    private final LogSink logSink = new LogSink() {

        @Override
        public void onLogLine(String logType, String className, String line) {
            try {
                // Secure-view lines are consumed as data. If the text is not an integer,
                // Integer.valueOf throws and the catch drops the line.
                if (SECURE_VIEW_ID_TAG.equals(className)) {
                    ScreenshotCapturer.addIgnoredViewId(Integer.valueOf(line));
                } else if (!className.equals(DALVIK_NAME) && !className.equals(LIBC_NAME) && !className.equals(MEMMALLOC_NAME) && !className.equals(NATIVE_CRYPTO_NAME)) {

                    // Copied to a local so a concurrent setLogEventFilter cannot swap the filter
                    // between the null check and accept.
                    LanviZa.LogEventFilter filter = logEventFilter;
                    // With no filter set, every line that reaches here is recorded.
                    if (filter == null || filter.accept(logType, className, line)) {
                        eventManager.addEvent(new LogEvent(logType, className, line));
                    }
                }

            } catch (Throwable e) {
                // failures while handling a log line are ignored
            }
        }

        @Override
        public void onReaderStopped() {
            // The file reader gets one fallback to the logcat process reader. When that reader
            // stops too, a log-stopped state event is added and the queue is flushed.
            if (logReader instanceof MainLogReader) {
                logDebug("LogFileReader fail, start LogcatReader");
                // Passing this same sink keeps the line handling unchanged for the replacement
                // reader.
                logReader = new LogcatProcessReader(this);
                logReader.start();
            } else {
                reportEventType(STATE_LOG_STOPPED);
                eventManager.flush();
            }
        }
    };

    /**
     * Shared by begin and restartSession, so both start requests end up in onServerResponse or in
     * offline mode.
     */
    private ResponseHandler startHandler = new ResponseHandler() {
        @Override
        public void onSuccess(String response) {
            onServerResponse(response);
        }

        @Override
        public void onFailure(Throwable e, String content) {
            // A failed start leaves no session token. The offline state is recorded and the queue
            // switched to offline mode.
            logDebug("Could not connect to server endpoint " + serverUrl + ", setting event queue to offline mode");
            reportEventType(STATE_OFFLINE);
            eventManager.enableOfflineMode();
        }
    };

    /**
     * Scheduled every minute from installHooks. It adds an event of type 0 and flushes, so the
     * queue is pushed out at least that often.
     */
    private class HeartbeatTask extends TimerTask {

        @Override
        public void run() {
            if (eventManager != null) {
                Event event = new Event(0);
                eventManager.addEvent(event);
                eventManager.flush();
            }
        }
    }

    /**
     * Scheduled once, after the cap length, and only when a cap is set.
     */
    private class SessionLimitTask extends TimerTask {

        @Override
        public void run() {
            logDebug("Session is longer than limit of " + Math.floor(sessionOptions.getSessionLengthCap()) + " seconds");

            // add session limit event
            eventManager.addEvent(new SessionEvent());

            // stop all running hooks
            hookManager.run();
            hookManager.stop();

            // flush session so far and set event manager to offline mode
            eventManager.flush();
            // No method in this class sets the queue back online afterwards.
            eventManager.setOfflineMode(true);
        }
    }

    /**
     * Scheduled once, five seconds after hooks are installed, to install the crash handler again
     * with this controller as listener.
     */
    private class ReportTask extends TimerTask {
        @Override
        public void run() {
            GlobalCrashHandler.install(SessionController.this);
        }
    }

    /**
     * Each battery broadcast becomes an event of type 7 carrying the receiver's data map.
     */
    private BatteryReceiver.Listener batteryListener = new BatteryReceiver.Listener() {
        @Override
        public void onBatteryChanged(Map data) {
            Event event = new Event(7, data);
            eventManager.addEvent(event);
        }
    };

    /**
     * Package-private, so instances are created only within this package.
     */
    SessionController() {
    }

    /**
     * Hides this view instance from screenshots. The static method below does the same by view id.
     */
    void maskView(View view) {
        ScreenshotCapturer.ignoreView(view);
    }

    static void registerSecureViewId(Integer viewId) {
        ScreenshotCapturer.addIgnoredViewId(viewId);
    }

    public void setLogEventFilter(LanviZa.LogEventFilter logEventFilter) {
        this.logEventFilter = logEventFilter;
    }

    /**
     * Adds an event of type 18 only when the name changes, so resuming the same screen again adds
     * nothing. While the stored name is null, any call adds an event, even one with a null name.
     */
    public void setSessionName(String name) {
        if (sessionNameValue == null || !sessionNameValue.equals(name)) {
            sessionNameValue = name;
            Map map = new HashMap(2);
            map.put("name", name);
            Event event = new Event(18, map);
            eventManager.addEvent(event);
        }
    }

    /**
     * Replaces the ApiClient factory.
     */
    public void setApiClientFactory(ApiClientFactory apiFactory) {
        this.apiFactory = apiFactory;
    }

    /**
     * Common fields for the start, restart, feedback and pre-session crash requests.
     * activityManager and packageManager must already be set for the display-name lookup.
     */
    private RequestParams buildRequestParams() {
        RequestParams params = new RequestParams();
        params.put(StringTable.APP_TOKEN_KEY, appToken);
        params.put(StringTable.SDK_VERSION_KEY, SdkConstants.SDK_BUILD + "-" + SdkConstants.SDK_VERSION);
        params.put(StringTable.PLATFORM_KEY, String.valueOf(ApiClient.CODE_VERSION));
        params.put("platform", "0");
        params.put("bundleVersion", String.valueOf(PackageUtils.getVersionCode(appContext)));
        params.put("bundleShortVersion", PackageUtils.getVersionName(appContext));
        params.put("bundleDisplayName", PackageUtils.getTopActivityLabel(activityManager, packageManager));
        String packageName = PackageUtils.getPackageName(appContext);
        // A missing package name is sent as "0" rather than left out.
        params.put("bundleIdentifier", packageName == null ? "0" : packageName);
        int testerId = SessionConfig.loadTesterId(appContext);
        // The tester id is sent only when a positive one was stored; otherwise null is passed for
        // it.
        params.put("testerId", testerId > 0 ? String.valueOf(testerId) : null);
        params.put("isService", ProcessUtils.isServiceRunningInProcess(appContext) ? "1" : "0");
        return params;
    }

    void begin(Context context, final String token) {
        // Only the first successful call proceeds. A call rejected by the permission check below
        // leaves appContext null, so begin can be called again.
        if (appContext != null) {
            logDebug("begin can be called only once");
            return;
        }

        // Check if we have internet access. If not fail
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Log.e("TESTFAIRYSDK", "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        // Runs before appContext is set and uses the passed context's class, so calling begin from
        // an activity records that activity as the first screen.
        setSessionName(context.getClass().getName());

        // Only the application context is kept, so the passed activity is not retained.
        appContext = context.getApplicationContext();
        appToken = token;

        startTime = System.currentTimeMillis();

        // Events use the start server until onServerResponse switches the manager to the endpoint
        // client.
        apiClient = apiFactory.create(serverUrl);
        eventManager.setClient(apiClient);

        // Installed early so crashes during the rest of setup also reach onCrash.
        GlobalCrashHandler.install(this);

        File filesDir = appContext.getFilesDir();
        // Crashes saved on disk by earlier runs are uploaded now through the start client. A null
        // path is passed when the app has no files directory.
        crashUploader = new StoredCrashUploader(apiClient, filesDir != null ? filesDir.getAbsolutePath() : null);
        crashUploader.sendSavedCrashes();

        packageManager = appContext.getPackageManager();
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        NetworkUtil.setManagers((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE), wifiManager);

        hookManager = new HookManager();


        sessionLimitTask = new SessionLimitTask();

        locationHook = new LocationHook(eventManager, locationManager);
        frameHook = new FrameHook(eventManager);

        // events are stored under the app's files directory, if there is one
        String filesDirPath = feedbackTracker.getFilesDirPath();
        if (filesDirPath != null) {
            eventManager.setEventsDir(new File(filesDirPath));
        }

        // The provider reports app-level background and foreground changes, per-activity pause and
        // resume, and screen-name changes to this controller.
        lifecycleCallbacks = new ActivityProvider(context, new ActivityProvider.Listener() {
            @Override
            public void onBackground() {
                // On background, recorders stop first, then pending events are flushed, and only
                // then is the background state event queued for a later flush.
                SessionController.this.onBackground();
                eventManager.flush();
                reportEventType(STATE_BACKGROUND);
            }

            @Override
            public void onForeground() {
                SessionController.this.onForeground();
                if (eventManager != null) {
                    reportEventType(5);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Battery receivers follow the visible activity: removed on pause and added again
                // on resume, keyed by that activity.
                unregisterBatteryReceiver(activity);
                if (feedbackController != null) {
                    feedbackController.hideDialog();
                }

                // The dialog is dismissed with the paused activity and shown again on resume if it
                // still reports showing.
                if (null != versionDialog && versionDialog.isShowing()) {
                    versionDialog.dismiss();
                }
            }

            @Override
            public void onActivityResumed(Activity currentActivity) {
                registerBatteryReceiver(currentActivity);
                if (feedbackController != null) {
                    feedbackController.refreshDialog();
                }

                if (null != versionDialog && versionDialog.isShowing()) {
                    SessionController.logDebug("Recreating NewVersionDialog onActivityResumed");
                    versionDialog.show();
                }
            }

            @Override
            public void onSessionNameChanged(String name) {
                setSessionName(name);
            }
        });

        // Lifecycle callbacks need API 14. On older versions the provider is created but never
        // registered, so its events do not arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application) appContext.getApplicationContext();
            app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        JSONObject deviceInfo = collectDeviceInfo();

        RequestParams params = buildRequestParams();
        // The start time goes out as epoch milliseconds, next to the device data as a JSON string.
        params.put(StringTable.START_TIME_KEY, String.valueOf(startTime));
        params.put(StringTable.DEVICE_INFO_KEY, deviceInfo.toString());

        params.put(StringTable.INSTALLER_KEY, PackageUtils.getInstallerPackageName(appContext));
        params.put("wifi", NetworkUtil.isConnected() ? "on" : "off");

        // The reply reaches onServerResponse on success, or offline mode on failure.
        apiClient.sendWithTimeout(params, startHandler);
    }

    /**
     * Called from the new-version dialog's restart request. It repeats the start request with the
     * ignore-auto-update option, and the argument is only stored in a CrashEvent.
     */
    private void restartSession(int noUpgrade) {
        logDebug("Restarting Session With No Upgrade");
        JSONObject deviceInfo = collectDeviceInfo();

        RequestParams params = buildRequestParams();
        params.put(StringTable.START_TIME_KEY, String.valueOf(startTime));
        params.put(StringTable.DEVICE_INFO_KEY, deviceInfo.toString());

        params.put(StringTable.INSTALLER_KEY, PackageUtils.getInstallerPackageName(appContext));
        params.put("wifi", NetworkUtil.isConnected() ? "on" : "off");

        try {
            // org.json accepts single-quoted strings, so this parses into a single boolean field.
            JSONObject options = new JSONObject("{'ignore-auto-update':true}");
            params.put("options", options.toString());
        } catch (JSONException e) {
            // ignored, the session starts without options
        }

        apiClient.sendWithTimeout(params, startHandler);
        if (eventManager != null) {
            eventManager.addEvent(new CrashEvent(noUpgrade));
        }
    }

    void sendFeedback(String feedback) {
        // Seconds since begin as a float: 90500 ms elapsed gives 90.5. Before a session exists,
        // getSessionToken supplies a single space as the token.
        float timestamp = (System.currentTimeMillis() - startTime) / 1000.f;
        RequestParams params = buildRequestParams();

        params.put("sessionToken", getSessionToken());
        params.put("text", feedback);
        params.put("timestamp", String.valueOf(timestamp));

        apiClient.sendFeedback(params, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                Log.v("TESTFAIRYSDK", "Nice! Feedback sent " + content);
            }

            @Override
            public void onFailure(Throwable throwable, String content) {
                Log.e("TESTFAIRYSDK", "Failed to send user feedback: " + content, throwable);
            }
        });
    }

    void onLocationUpdate(Location loc) {
        // Location updates are recorded only once options exist and enable GPS. Each update is
        // flushed right away.
        if (sessionOptions != null && sessionOptions.getGpsEnabled()) {
            locationHook.onLocationUpdate(loc);
            locationHook.flush();
        }
    }

    void sendTag(String name) {
        HashMap map = new HashMap(1);
        map.put("name", name);

        // Tags are events of type 25 with the name as their only field.
        Event event = new Event(25, map);
        eventManager.addEvent(event);
    }

    static void setCorrelationId(String correlationId) {
        // The first value wins for the whole process. Later calls here or to identify are only
        // logged.
        if (SessionController.correlationId == null) {
            SessionController.correlationId = correlationId;
            Log.d("TESTFAIRYSDK", "CorrelationId = " + correlationId);
        } else {
            Log.d("TESTFAIRYSDK", "CorrelationId was ignored, can be set only once (current correlationId = " + SessionController.correlationId + "}");
        }
    }

    static void identify(String userId, Map traits) {
        // Sets the id and traits together, but only if no id exists yet. An earlier
        // setCorrelationId call means the traits are never stored.
        if (SessionController.correlationId == null) {
            SessionController.correlationId = userId;
            SessionController.correlationData = traits;
            Log.d("TESTFAIRYSDK", "CorrelationId (identify) = " + correlationId);
        } else {
            Log.d("TESTFAIRYSDK", "CorrelationId was ignored, can be set only once (current correlationId = " + SessionController.correlationId + ")");
        }
    }

    public void sendUserData() {
        // Needs an id, a session token and no earlier send. It also runs from onServerResponse, so
        // an id set after the session has started goes out only if this method is called again.
        if (correlationId != null && !userDataSent && sessionInfo != null) {
            Log.d("TESTFAIRYSDK", "sendUserData: " + correlationId);
            userDataSent = true;
            try {
                JSONObject jsonObject = new JSONObject();
                if (correlationData != null) {
                    // The static map is replaced by its filtered copy, so later readers such as
                    // getEmail see only the kept entries.
                    correlationData = filterUserData(correlationData);
                    jsonObject = new JSONObject(correlationData);
                    logDebug(jsonObject.toString());
                }
                // Put after the traits, so it overrides any trait that is also named
                // correlationId.
                jsonObject.put("correlationId", correlationId);

                RequestParams params = new RequestParams();
                params.put("data", jsonObject.toString());
                params.put("sessionToken", getSessionToken());
                // Sent through the start client. Any exception is logged, and because the flag is
                // already set, nothing retries.
                apiClient.sendMetrics(params, new ResponseHandler());
            } catch (Throwable e) {
                Log.d("TESTFAIRYSDK", "sendUserData Throwable ", e);
            }
        }
    }

    /**
     * Keeps only String keys with String or Integer values. Example: {name:"a", age:3, score:2.5}
     * keeps name and age and drops score, which is a Double. Null keys and values are dropped too.
     */
    private Map filterUserData(Map correlationData) {
        Map map = new HashMap();
        for (Map.Entry<Object, Object> entry : ((Set<Map.Entry>) correlationData.entrySet())) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (key instanceof String && (value instanceof String || value instanceof Integer)) {
                map.put(key, value);
            }
        }
        return map;
    }

    String getSessionUrl() {
        return sessionUrl;
    }

    private void onBackground() {
        inBackground = true;

        // Hooks stop only when loaded options forbid background recording, but screenshots pause
        // in every case. Before options load, hooks keep running.
        if ((sessionOptions != null) && (!sessionOptions.getRecordOnBackground())) {
            stopHooks();
        }
        pauseScreenshots();

    }

    public void pauseRecording() {
        // Stops hooks and screenshots together, whatever the background option says.
        recordingPaused = true;
        pauseAll();
    }

    private void onForeground() {
        // Clearing the flag resumes recording only if the app has not paused it.
        inBackground = false;
        resumeAll();

    }

    public void resumeRecording() {
        recordingPaused = false;
        resumeAll();
    }


    private void pauseAll() {
        stopHooks();
        pauseScreenshots();
    }

    private void resumeAll() {
        // Both stop reasons must be cleared before anything restarts.
        if ((!recordingPaused) && (!inBackground)) {
            startHooks();
            resumeScreenshots();
        }
    }


    /**
     * Pauses the log reader, the timed hook pass and window-event tracking together. startHooks
     * reverses the same three.
     */
    private void stopHooks() {
        if (logReader != null) {
            logReader.pause();
        }
        hookManager.pause();
        WindowEventTracker.pause();
    }

    private void startHooks() {
        if (logReader != null) {
            logReader.resumeReading();
        }
        hookManager.resume();
        WindowEventTracker.resume();
    }

    private void pauseScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(true);
        }
    }

    private void resumeScreenshots() {
        if (screenshotTask != null) {
            screenshotTask.setPaused(false);
        }
    }

    /**
     * Runs one capture on the caller's thread, outside the 250 ms timer. It does nothing when
     * video recording is off.
     */
    void captureScreenshot() {
        if (screenshotTask != null) {
            screenshotTask.run();
        }
    }

    private void onServerResponse(String content) {
        logDebug("Received session start response");
        try {
            JSONObject response = new JSONObject(content);
            // getString throws when status is missing, so such a reply ends in the catch below and
            // is only logged.
            String status = response.getString("status");

            if (null != status && status.equals("fail") && response.optInt("code", 0) == 107) {
                Log.e("TESTFAIRYSDK", "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
            } else if (null != status && status.equals("ok")) {
                String sessionToken = response.getString("sessionToken");

                // create session configuration from the response
                sessionConfig = new SessionConfig(appContext, content, serverUrl);
                // A stored value of -1 means no build id was saved, and then neither the event nor
                // the save happens. Example: stored 41 and new 42 records previousBuildId 41 and
                // saves 42.
                int previousBuildId = sessionConfig.getStoredBuildId();
                if (previousBuildId != -1 && previousBuildId != sessionConfig.getBuildId()) {
                    // Build id was changed and we have previous build id
                    reportEventValue(15, "previousBuildId", previousBuildId);
                    sessionConfig.saveBuildId(sessionConfig.getBuildId());
                }

                // apply global recording options, if any
                if (response.has("options")) {
                    String options = response.getString("options");
                    loadOptions(options);
                    sessionConfig.saveOptions(options);
                } else {
                    loadOptions(sessionConfig.getOptions());
                }

                // get assigned upload endpoint
                String endpoint = response.getString("endpointAddress");
                // A bare host is wrapped with an https scheme prefix and a /services/ path suffix.
                // A value that already has a scheme is kept as is.
                if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
                    endpoint = "https://" + endpoint + "/services/";
                }
                logDebug("Using " + endpoint + " as our endpoint for events");

                // get tester information if exist
                if (response.has("credentials")) {
                    JSONObject testerCredentials = response.getJSONObject("credentials");
                    int testerId = testerCredentials.getInt("testerId");
                    String testerSecret = testerCredentials.getString("secret");
                    sessionConfig.saveTester(testerId, testerSecret);
                }

                // The session is attached and announced before the manager switches to the
                // endpoint client. The flush afterwards therefore goes to that endpoint.
                sessionInfo = new FeedbackPayload(sessionToken, endpoint);
                eventManager.setSession(sessionInfo);
                eventManager.notifySessionStarted();
                endpointClient = apiFactory.create(endpoint);
                eventManager.setClient(endpointClient);
                eventManager.flush();

                // report end of previous session
                String serviceName = ProcessUtils.getServiceShortClassName(appContext);
                String previousToken = sessionConfig.popPreviousSessionToken(serviceName);
                if (previousToken != null) {
                    sessionConfig.reportSessionEnd(previousToken);
                }

                // remember this session's token
                sessionConfig.saveSessionToken(sessionInfo.getLabel(), serviceName);

                if (response.has("sessionUrl")) {
                    sessionUrl = response.getString("sessionUrl");
                }

                // sendUserData needs sessionInfo and installHooks needs sessionOptions, so both
                // can only run at this point.
                sendUserData();
                installHooks();

                // App details are uploaded only when the reply asks for them.
                if (response.has("requestBuildInfo")) {
                    uploadAppInfo();
                }
            } else if (null != status && status.equals("fail")) {
                int errorCode = response.getInt("code");

                // Code 101 opens the new-version dialog, which can restart the session without
                // upgrading. Other failure codes are only logged.
                if (errorCode == 101) {
                    versionDialog = new NewVersionDialog(response, lifecycleCallbacks, new NewVersionDialog.Listener() {
                        @Override
                        public void onRestartRequested(int requestRestartSessionWithNoUpgrade) {
                            restartSession(requestRestartSessionWithNoUpgrade);
                        }
                    });
                    versionDialog.show();

                } else {
                    logDebug("Start session fail (code: " + errorCode + ")");
                }
            } else {
                logDebug("Can't start session");
            }
        } catch (Throwable e) {
            logError("Throwable", e);
        }
    }

    /**
     * Sends the app icon as PNG bytes, the activity and permission lists, and the session token. A
     * drawable that is not a bitmap is rendered into one first.
     */
    private void uploadAppInfo() {
        try {
            Drawable appIcon = PackageUtils.getAppIcon(appContext);
            byte[] appIconBytes = null;

            if (appIcon != null) {
                Bitmap bitmap = appIcon instanceof BitmapDrawable ? ((BitmapDrawable) appIcon).getBitmap()
                        : BitmapUtils.drawableToBitmap(appIcon);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Bitmap.compress ignores the quality value for PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                appIconBytes = stream.toByteArray();
            }

            List activities = PackageUtils.getActivityNames(appContext);
            List permissions = PackageUtils.getRequestedPermissions(appContext);

            RequestParams params = new RequestParams();
            // Reads the token through feedbackTracker. It is non-null here because this runs only
            // after sessionInfo is set.
            params.put("sessionToken", feedbackTracker.getPayload().getLabel());
            params.put("activities", new JSONArray(activities).toString());
            params.put("permissions", new JSONArray(permissions).toString());

            if (appIconBytes != null) {
                params.putStream("icon", new ByteArrayInputStream(appIconBytes), "icon.jpeg", "image/png");
            }

            apiClient.sendAppInfo(params, new ResponseHandler());
        } catch (Throwable e) {
            // failures are ignored
        }
    }

    private String getSessionToken() {
        // Falls back to a single space when no session exists, so the request still carries a
        // non-empty token field.
        return sessionInfo == null ? " " : sessionInfo.getLabel();
    }

    /**
     * Every value is stored as a string. If an exception occurs part way, the fields already put
     * are kept, so the result may be partial but is never null.
     */
    private JSONObject collectDeviceInfo() {
        JSONObject data = new JSONObject();
        try {
            DeviceInfo deviceInfo = new DeviceInfo();

            int numCores = deviceInfo.getCpuCores();
            DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();

            data.put("product", Build.PRODUCT);
            data.put("deviceModel", Build.MODEL);
            data.put("brand", Build.BRAND);
            data.put("bootloader", Build.BOOTLOADER);
            data.put("board", Build.BOARD);
            data.put("deviceId", Build.ID);
            data.put("device", Build.DEVICE);
            data.put("display", Build.DISPLAY);
            data.put("manufacturer", Build.MANUFACTURER);
            data.put("osRelease", Build.VERSION.RELEASE);
            data.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
            data.put("screenWidth", String.valueOf(metrics.widthPixels));
            data.put("screenHeight", String.valueOf(metrics.heightPixels));
            data.put("screenDensity", String.valueOf(metrics.densityDpi));
            data.put("cpuCores", String.valueOf(numCores));
            data.put("abi", Build.CPU_ABI);
            data.put("abi2", Build.CPU_ABI2);
            data.put("memorySize", String.valueOf(deviceInfo.getMemorySize()));
            data.put("osVersion", deviceInfo.getOsVersion());
            data.put("isRoot", String.valueOf(deviceInfo.isRoot()));
            data.put("localeCountry", Locale.getDefault().getCountry());
            data.put("localeLanguage", Locale.getDefault().getLanguage());
        } catch (Exception e) {
            // return whatever was collected so far
        }
        return data;
    }

    private void loadOptions(String options) {
        // Options arrive as one comma-separated string. For example, "a,b" is parsed as the two
        // entries a and b before the result goes to the event manager.
        sessionOptions = new OptionsParser(appContext).parseOptions(options.split(","));
        eventManager.setSettings(sessionOptions);
    }

    /**
     * Every state change becomes an event of type 16 with the state in its type field.
     * reportEventValue adds one extra keyed value to the same shape.
     */
    private void reportEventType(int state) {
        HashMap map = new HashMap(1);
        map.put("type", state);

        Event event = new Event(16, map);
        eventManager.addEvent(event);
    }

    private void reportEventValue(int type, String key, int value) {
        HashMap map = new HashMap(2);
        map.put("type", type);
        map.put(key, value);

        Event event = new Event(16, map);
        eventManager.addEvent(event);
    }

    /**
     * Called once, from a successful start reply, after loadOptions. It creates its own recorder
     * timer thread for all periodic tasks.
     */
    private void installHooks() {
        logDebug("Installing hooks");

        if (sessionOptions.getLogcatEnabled()) {
            // The main-log file is read when /dev/log/main exists. Otherwise a logcat process is
            // read.
            logReader = isLogcatAvailable() ? new MainLogReader(logSink) : new LogcatProcessReader(logSink);
            logReader.start();
        }

        if (sessionOptions.getCpuEnabled()) {
            SystemHook systemHook = new SystemHook(eventManager);
            hookManager.addHook(systemHook);
        }

        if (sessionOptions.getNetworkEnabled()) {
            hookManager.addHook(frameHook);
        }

        if (sessionOptions.isProcessEnabled()) {
            ProcessHook processHook = new ProcessHook(eventManager, activityManager);
            hookManager.addHook(processHook);
        }

        // Without the permission, the hook is skipped and a state event of type 10 is added
        // instead. The Wi-Fi branch below does the same with 9.
        if (sessionOptions.getPhoneSignalEnabled()) {
            if (hasPermission(appContext, Manifest.permission.READ_PHONE_STATE)) {
                PhoneStateHook phoneStateHook = new PhoneStateHook(eventManager, telephonyManager);
                hookManager.addHook(phoneStateHook);
            } else {
                reportEventType(10);
            }
        }

        if (sessionOptions.getShakeEnabled()) {
            feedbackController = new FeedbackController(lifecycleCallbacks, feedbackTracker);
            feedbackController.register(sensorManager);

            if (feedbackOptions == null) {
                feedbackOptions = new FeedbackOptions.Builder().build();
            }

            feedbackController.setFeedbackOptions(feedbackOptions);
        }

        // Telephony, activity and context hooks are added whatever the options say.
        TelephonyHook telephonyHook = new TelephonyHook(eventManager, telephonyManager);
        hookManager.addHook(telephonyHook);

        if (sessionOptions.getWifiEnabled()) {
            if (hasPermission(appContext, Manifest.permission.ACCESS_WIFI_STATE)) {
                WifiHook wifiHook = new WifiHook(eventManager, NetworkUtil.getWifiManager());
                hookManager.addHook(wifiHook);
            } else {
                reportEventType(9);
            }
        }

        if (sessionOptions.isActionsEnabled()) {
            ActionHook actionHook = new ActionHook(eventManager, feedbackTracker);
            hookManager.addHook(actionHook);
        }

        ActivityHook activityHook = new ActivityHook(eventManager);
        hookManager.addHook(activityHook);

        ContextHook contextHook = new ContextHook(eventManager, appContext);
        hookManager.addHook(contextHook);

        // run hooks every second, heartbeat every 60 seconds and, if enabled, take screenshot every 250 ms
        Timer timer = new Timer("lanviza-recorder");
        // All tasks share one timer thread, so a slow task delays the others. Hooks start at once
        // and repeat every 1000 ms.
        timer.schedule(hookManager, 0, 1000);
        timer.schedule(new HeartbeatTask(), 0, 60 * 1000);
        timer.schedule(new ReportTask(), 5 * 1000);


        // The application context gets its own battery receiver here, alongside the per-activity
        // ones added on resume.
        registerBatteryReceiver(appContext);

        if (sessionOptions != null && sessionOptions.getVideoEnabled()) {
            screenshotTask = new ScreenshotCapturer(eventManager, sessionOptions, feedbackTracker,
                    lifecycleCallbacks, new ScreenshotCapturer.ScreenshotListener() {
                @Override
                public void onStop() {
                    // A stopped capturer marks the data network unavailable, and the next sent
                    // frame marks it available again.
                    onDataNetworkUnavailable();
                }

                @Override
                public void onFrameSent(int compressedFrameLen) {
                    if (frameHook != null) {
                        frameHook.reportFrame(0, compressedFrameLen);
                    }

                    onDataNetworkAvailable();
                }

                @Override
                public void onDelayChanged(long delay) {
                    Log.d("TESTFAIRYSDK", "Screenshot took " + delay
                            + " Millis, ScreenshotTask is aborted!");
                    // A capture that is too slow cancels the periodic task for good and records a
                    // state event of type 11.
                    screenshotTask.cancel();
                    reportEventType(11);
                }
            });

            timer.schedule(screenshotTask, 0, 250);
        }

        // stop hooks once the session length limit is reached, if one is set
        if (sessionOptions.getSessionLengthCap() != -1) {
            // Scheduled once, using the cap value as the delay in milliseconds.
            timer.schedule(sessionLimitTask, sessionOptions.getSessionLengthCap());
        }
    }

    public void flush() {
        // Public entry that pushes queued events out at once.
        if (eventManager != null) {
            eventManager.flush();
        }
    }

    private boolean hasPermission(Context context, String permissionName) {
        if (context == null) {
            logDebug("Can't check if " + permissionName + " exist, context is null");
            return false;
        }

        // Checks the calling process or this app. A null context counts as not granted.
        if (context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    @Override
    public void onCrash(Thread thread, Throwable throwable) {
        // With a session, the crash goes to the stored-crash uploader under the session token.
        // Before that, a full request is built with the start time in whole seconds: startTime
        // 12345 ms gives 12.
        if (sessionInfo != null) {
            crashUploader.reportCrash(sessionInfo.getLabel(), throwable);
        } else {
            RequestParams params = buildRequestParams();
            params.put("stackTrace", StackTraces.getStackTraceString(throwable));
            params.put("message", throwable.getMessage());
            params.put("timestamp", String.valueOf(startTime / 1000));
            params.put("deviceData", collectDeviceInfo().toString());

            apiClient.sendCrashReport(params, null);
        }
    }

    private void onDataNetworkAvailable() {
        // Only the unavailable-to-available flip adds an event of type 15 and flushes at once, so
        // the backlog goes out as soon as frames send again.
        if (!dataNetworkAvailable) {
            dataNetworkAvailable = true;
            final Map map = new HashMap(2);
            map.put("data", "true");
            final Event event = new Event(15, map);
            eventManager.addEvent(event);
            Log.d("TESTFAIRYSDK", "Data network is available again");
            eventManager.flush();
        }
    }

    private void onDataNetworkUnavailable() {
        // Queues an event of type 15 with data false, without flushing, while the network is down.
        if (dataNetworkAvailable) {
            dataNetworkAvailable = false;

            final Map map = new HashMap(2);
            map.put("data", "false");
            final Event event = new Event(15, map);
            eventManager.addEvent(event);
            Log.d("TESTFAIRYSDK", "Data network is unavailable");
        }
    }


    private static void logDebug(String message) {
        Log.v("TESTFAIRYSDK", message);
    }

    private static void logError(String message, Throwable e) {
        Log.e("TESTFAIRYSDK", message, e);
    }

    private static boolean isLogcatAvailable() {
        // Tells installHooks which log reader to create.
        return new File("/dev/log/main").exists();
    }

    private static List filterNonActivityViews(View[] nonActivityViews) {
        // Returns an empty list for null or empty input. Otherwise it keeps only views whose
        // context is not an Activity.
        if (nonActivityViews == null || nonActivityViews.length == 0) {
            return Collections.emptyList();
        }

        List filteredViews = new ArrayList(nonActivityViews.length);
        for (View nonActivityView : nonActivityViews) {
            // keep only views that do not belong to an activity
            if (!(nonActivityView.getContext() instanceof Activity)) {
                filteredViews.add(nonActivityView);
            }
        }

        return filteredViews;
    }

    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        // Stored for a later installHooks, and passed on at once if the feedback controller
        // already exists.
        this.feedbackOptions = feedbackOptions;

        if (this.feedbackController != null) {
            this.feedbackController.setFeedbackOptions(this.feedbackOptions);
        }
    }

    private void registerBatteryReceiver(Context activeContext) {
        try {
            // Before options load, sessionOptions is null, so this throws and the catch skips
            // registration. Battery recording must be enabled, and a context already in the map is
            // skipped.
            if (sessionOptions.getBatteryEnabled() && !receiverMap.containsKey(activeContext)) {
                IntentFilter batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

                BatteryReceiver batteryReceiver = new BatteryReceiver();
                batteryReceiver.setListener(batteryListener);
                activeContext.registerReceiver(batteryReceiver, batteryIntentFilter);

                receiverMap.put(activeContext, batteryReceiver);
                SessionController.logDebug("Registered battery receiver " + batteryReceiver + " on " + activeContext);
            }
        } catch (Throwable e) {
            // unable to register battery this time, just continue
        }
    }

    private void unregisterBatteryReceiver(Context activeContext) {
        try {
            // whatever the options say now: a later session's options may have dropped battery
            if (receiverMap.containsKey(activeContext)) {
                // try to unregister existing battery receiver on this activitycontext
                BroadcastReceiver existing = (BroadcastReceiver) receiverMap.remove(activeContext);

                if (existing != null) {
                    logDebug("Unregistering battery receiver " + existing + " from context " + activeContext);
                    activeContext.unregisterReceiver(existing);
                }
            }
        } catch (Throwable e) {
            // unable to unregister battery this time, just continue
        }
    }

    public void logMessage(String tag, String text) {
        try {
            // Adds a verbose log event directly, without logSink or its filter. It does so only
            // when log recording is enabled.
            if (sessionOptions != null && sessionOptions.getLogcatEnabled() && eventManager != null) {
                eventManager.addEvent(new LogEvent("V", tag, text));
            }
        } catch (Throwable e) {
            // mute
        }
    }

    public void refreshFeedback() {
        // Triggers the shake-feedback flow by hand. It does nothing unless shake feedback was
        // enabled when hooks were installed.
        if (feedbackController != null) {
            feedbackController.triggerShake();
        }
    }
}
