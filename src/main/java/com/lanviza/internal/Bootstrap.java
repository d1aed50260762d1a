package com.lanviza.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanviza.BatteryReceiver;
import com.lanviza.DeviceInfo;
import com.lanviza.Event;
import com.lanviza.FeedbackPayload;
import com.lanviza.OverlayDrawer;
import com.lanviza.SessionConfig;
import com.lanviza.ShakeDetector;
import com.lanviza.StringTable;
import com.lanviza.actions.Action;
import com.lanviza.actions.ExpireAction;
import com.lanviza.actions.MessageAction;
import com.lanviza.actions.UpdateAction;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.analytics.AnalyticsTracker;
import com.lanviza.analytics.MixpanelTracker;
import com.lanviza.analytics.NewRelicTracker;
import com.lanviza.api.ApiClient;
import com.lanviza.api.NetworkUtil;
import com.lanviza.camera.CameraOverlay;
import com.lanviza.camera.FrameCallback;
import com.lanviza.crash.CrashHandler;
import com.lanviza.events.EventManager;
import com.lanviza.gl.CountingGL10;
import com.lanviza.gl.CountingGL10.DrawStats;
import com.lanviza.hooks.ActionHook;
import com.lanviza.hooks.ConnectivityHook;
import com.lanviza.hooks.FrameHook;
import com.lanviza.hooks.HookManager;
import com.lanviza.hooks.LocationHook;
import com.lanviza.hooks.MemoryHook;
import com.lanviza.hooks.PhoneStateHook;
import com.lanviza.hooks.ProcessHook;
import com.lanviza.hooks.SystemHook;
import com.lanviza.hooks.TelephonyHook;
import com.lanviza.hooks.WifiHook;
import com.lanviza.http.RequestParams;
import com.lanviza.http.ResponseHandler;
import com.lanviza.logcat.LogSink;
import com.lanviza.logcat.LogcatProcessReader;
import com.lanviza.logcat.LogcatReader;
import com.lanviza.logcat.MainLogReader;
import com.lanviza.options.OptionsParser;
import com.lanviza.options.RecordingOptions;
import com.lanviza.screenshot.RequestData;
import com.lanviza.screenshot.ScreenshotCapturer;
import com.lanviza.screenshot.ViewInfo;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.FeedbackTracker;
import com.lanviza.util.AccountUtils;
import com.lanviza.util.BitmapSignature;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.JsonUtils;
import com.lanviza.util.StringUtils;
import com.lanviza.util.ViewNode;
import com.lanviza.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single per-process hub that the instrumented app reaches through static forwarders. Every
 * forwarder goes through getInstance(), so the first call of any of them builds the instance, and
 * building it installs the crash handler.
 */
@SuppressWarnings("unused")
public class Bootstrap {

	private static final int STATE_IDLE = 0;
	private static final int STATE_ACTIVE = 1;

	private static final String PREFS_NAME = "lanviza.preferences";
	private static final String TAG_KEY = "tag";
	private static final String LEVEL_KEY = "level";
	private static final String TEXT_KEY = "text";
	private static final long TIMEOUT_MS = 2000;
	private static final long RETRY_DELAY_MS = 2000;
	private static final long SLOW_TIMEOUT_MS = 3500;

	private static final String IGNORED_TAG_LIBC = "libc";
	private static final String IGNORED_TAG_DALVIK = "dalvikvm";
	private static final String IGNORED_TAG_MEMMALLOC = "memmalloc";
	private static final String IGNORED_TAG_NATIVE_CRYPTO = "NativeCrypto";

	private static final int FLAG_OFF = 0;
	private static final int FLAG_ON = 1;

	private static final String SECURE_VIEW_ID_TAG = "lanviza-secure-viewid";
	private static final String CORRELATION_ID_TAG = "lanviza-correlation-id";
	private static final String CORRELATION_TAG = "lanviza-correlation";

	private static final String NETWORK_THREAD_NAME = "lanviza-network-thread";

	/**
	 * Static and set once by startSession(). isSessionValid(), the session limit timer and the
	 * feedback elapsed time are all measured from it.
	 */
	private static long sessionStartTime;

	private static final boolean DEBUG_ENABLED = false;

	/**
	 * Recording options parsed from string.
	 *
	 * @see RecordingOptions
	 */
	private static RecordingOptions options;

	/**
	 * NewRelic interface.
	 */
	private NewRelicTracker newrelic;

	/**
	 * Mixpanel interface.
	 */
	private MixpanelTracker mixpanel;

	/**
	 * Analytics interface.
	 */
	private AnalyticsTracker analytics;

	private String mainActivityName;

	private static volatile Bootstrap instance = null;  // The Singleton instance.
	/**
	 * Static, but most methods call getInstance(), so even a crash-time query can build the
	 * singleton.
	 */
	public static FeedbackTracker APP_STATE_PROVIDER = new FeedbackTracker() {

		@Override
		public boolean isCrashHandling() {
			return CrashHandler.isHandling();
		}

		@Override
		public SessionConfig getSessionConfig() {
			return Bootstrap.getInstance().getSessionAsset();
		}

		@Override
		public FeedbackPayload getPayload() {
			return Bootstrap.getInstance().getSession();
		}

		@Override
		public String getFilesDirPath() {
			return Bootstrap.getInstance().filesDirPath;
		}

		@Override
		public JSONObject getDeviceData() {
			return Bootstrap.getInstance().getDeviceData();
		}

		@Override
		public boolean isSessionValid() {

			// stop recording if session is invalid
			if (getPayload() == null) {
				return false;
			}

			// if unlimited session, just start the recording
			if (options.getSessionLengthCap() == -1) {
				return true;
			}

			// Times are in milliseconds. For example, with a start of 1,000,000 and a limit of
			// 600,000, the session stays valid up to and including 1,600,000.
			return System.currentTimeMillis() <= sessionStartTime + options.getSessionLengthCap();
		}

		@Override
		public long getStartTimeMillis() {
			return sessionStartTime;
		}

		@Override
		public String getSessionUrl() {
			return null;
		}

		@Override
		public String getCorrelationId() {
			return null;
		}

		@Override
		public String getEmail() {
			return null;
		}

		@Override
		public String getScreenName() {
			return null;
		}
	};

	/**
	 * Guards only the creation of the instance in getInstance(). No other state is locked with it.
	 */
	static final Object INSTANCE_LOCK = new Object();

	/**
	 * Crash handler.
	 */
	private CrashHandler crashHandler;

	private EventManager eventQueue;

	private ShakeDetector sensorListener;

	/**
	 * App SharedPref reference.
	 */
	private SharedPreferences preferences;

	/**
	 * Device information to include in request.
	 */
	private JSONObject deviceData;

	/**
	 * Geolocation hook implementation.
	 */
	private LocationHook locationHook = null;

	/**
	 * Current session.
	 */
	private FeedbackPayload session = null;

	/**
	 * Where to send our payload.
	 */
	private String endpoint = null;

	/**
	 * Whether initialize() already ran.
	 */
	private boolean initialized = false;

	/**
	 * Used to monitor app state.
	 */
	private ActivityManager activityManager = null;

	/**
	 * Currently running activity
	 */
	private WeakReference activityRef = null;

	/**
	 * When taking screenshots, we hold a signature of the last screenshot.
	 */
	private BitmapSignature lastScreenshot = null;

	/**
	 * Runs screenshot processing.
	 */
	private Handler screenshotHandler;

	/**
	 * Responsible for screen recording.
	 */
	private ScreenshotCapturer recorder;

	/**
	 * Used to monitor app state.
	 */
	private AccountManager accountManager = null;

	/**
	 * Used to monitor app state.
	 */
	private PackageManager packageManager = null;

	/**
	 * Used to monitor app state.
	 */
	private TelephonyManager telephonyManager = null;

	/**
	 * Used to catch logcat messages.
	 */
	private LogcatReader logReader = null;

	/**
	 * Filesystem temp path. (cached)
	 */
	private String filesDirPath = null;

	/**
	 * Session configuration.
	 */
	private SessionConfig sessionAsset;

	/**
	 * Used to send events to the server.
	 */
	private ApiClient restClient;

	/**
	 * Tester id.
	 */
	private int testerId = 0;

	/**
	 * Application data.
	 */
	private int appId = 0;
	private int buildId = 0;
	private String secret = null;

	/**
	 * Currently shown feedback dialog.
	 */
	private AlertDialog feedbackDialog = null;

	/**
	 * 'Yes' button listener.
	 */
	private DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {

		/**
		 * Occurs after user clicks 'Yes' button on the dialog.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// dismiss the dialog
			DialogUtils.dismissSafely(feedbackDialog);
			feedbackDialog = null;

			// show feedback activity
			startFeedbackActivity();
		}
	};

	/**
	 * 'No' button listener.
	 */
	private DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {

		/**
		 * Occurs after user clicks 'No' button on the dialog.
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// dismiss the dialog
			DialogUtils.dismissSafely(feedbackDialog);
			feedbackDialog = null;
		}
	};

	/**
	 * Keeps track of shake events.
	 */
	private ShakeDetector.OnShakeListener sensorCallback = new ShakeDetector.OnShakeListener() {

		// Counts dialogs actually shown, not shakes, and is never reset. That caps the prompt at
		// three per process.
		private static final int MAX_ATTEMPTS = 3;

		private int attempts = 0;

		/**
		 * Invoked after a shake has been detected.
		 */
		@Override
		public void onShake() {

			// make sure we do not spam the user too much
			if (attempts >= MAX_ATTEMPTS) {
				return;
			}

			// we need a session
			if (session == null) {
				return;
			}

			// check if we have already shown the feedback dialog
			if (feedbackDialog != null) {
				return;
			}

			// make sure we are awake
			if (activityRef == null) {
				return;
			}

			// avoid infinite recursion
			if (ProvideFeedbackActivity.isActive) {
				return;
			}

			Activity activity = getCurrentActivity();
			if (activity != null) {
				// Only counted when an activity exists, so shakes that find no activity use up no
				// attempt.
				attempts++;
				Log.d("TESTFAIRYSDK", StringTable.SHAKE_DIALOG_LOG);

				// build a dialog to give user a chance to report
				AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(activity);
				builder.setTitle(StringTable.SHAKE_DIALOG_TITLE);
				builder.setCancelable(true);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setOnCancelListener(cancelListener);
				builder.setPositiveButton("Yes", positiveClickListener);
				builder.setNegativeButton("No", negativeClickListener);
				// Stored before show(), so a second shake and the button and cancel listeners all
				// see this dialog.
				feedbackDialog = builder.create();
				feedbackDialog.show();

				// notify us
				onObjectShown(feedbackDialog);
			}
		}
	};

	/**
	 * Dialog cancel listener.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		/**
		 * Occurs when user dismisses by tapping outside or back/esc.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			feedbackDialog = null;
		}
	};

	/**
	 * Handles the session start response.
	 *
	 * @see ApiClient
	 */
	private ResponseHandler handshakeCallback = new ResponseHandler() {

		/**
		 * Creates an expiration action from http response object.
		 *
		 * @param data JSON object with expiration data.
		 * @see Action
		 */
		private Action parseExpiryAction(JSONObject data) throws JSONException {

			Action action;

			// upgradeUrl takes precedence over dialog. A dialog missing any of title, button or
			// action falls back to a plain MessageAction, as does a response with neither key.
			if (data.has("upgradeUrl")) {
				UpdateAction updateAction = new UpdateAction(true);
				action = updateAction;

				updateAction.setUpgradeUrl(data.getString("upgradeUrl"));
				if (data.has("appName")) {
					updateAction.setAppName(data.getString("appName"));
				}
				if (data.has("newVersion")) {
					updateAction.setNewVersion(data.getString("newVersion"));
				}
			} else {
				if (data.has("dialog")) {
					JSONObject obj = data.getJSONObject("dialog");

					if (obj.has("title") && obj.has("button") && obj.has("action")) {
						ExpireAction expireAction = new ExpireAction();
						action = expireAction;

						expireAction.setTitle(obj.getString("title"));
						expireAction.setButtonText(obj.getString("button"));
						expireAction.setUrl(obj.getString("action"));

						Log.d("TESTFAIRYSDK", "Displaying expiration message: " + expireAction.getTitle() + " with button " + expireAction.getButtonText());
						return action;
					}

				}

				action = new MessageAction();
			}

			return action;
		}

		/**
		 * Occurs on successful token response.
		 */
		@Override
		public void onSuccess(final String response) {

			try {
				Log.v("TESTFAIRYSDK", "Received session response");

				// getString throws when status is absent. The catch below logs it, and session
				// keeps its previous value.
				JSONObject obj = new JSONObject(response);
				String status = obj.getString("status");
				if ((status != null) && status.equals("ok")) {

					// unwrap
					String sessionToken = obj.getString("sessionToken");

					// Server options replace the asset options wholesale. This happens before the
					// mic check below, so that check sees the server values.
					if (obj.has("options")) {
						String apiOptions = obj.getString("options");
						Bootstrap.getInstance().loadOptions(apiOptions);

						// save api options to session asset
						getSessionAsset().saveOptions(apiOptions);
					}

					String endpointAddress = obj.getString("endpointAddress");
					if (!endpointAddress.startsWith("http://") && !endpointAddress.startsWith("https://")) {
						endpointAddress = "https://" + endpointAddress + "/services/";
					}

					logVerbose("Using " + endpointAddress + " as our endpoint for events");

					// if no tester defined but credentials are sent in response
					if (testerId == 0 && obj.has("credentials") && (
						sessionAsset.hasOption("anonymous") || // either project configured as anonymous
							!AccountUtils.hasAccounts(accountManager) // or no account found on device
						)
						)
					{
						JSONObject credentials = obj.getJSONObject("credentials");
						testerId = credentials.getInt("testerId");
						secret = credentials.getString("secret");

						// save session asset
						getSessionAsset().saveTester(testerId, secret);
					}

					// The session is published before the client is set and the queue flushed.
					// Events queued so far then go out with a token.
					session = new FeedbackPayload(sessionToken, endpointAddress);
					recorder.setSessionInfo(session);
					eventQueue.setSession(session);
					eventQueue.notifySessionStarted();

					restClient = new ApiClient(endpointAddress);
					eventQueue.setClient(restClient);
					// The flush has to follow setClient(), otherwise the queue has no client to
					// send with.
					eventQueue.flush();

					// send correlation id after getting session token
					sendCorrelationId();

					// send end time for a previous session that did not finish
					String previousSessionToken = popPreviousSessionToken();
					// The previous token is popped before this session's token is saved. Reversing
					// the order would pop and close this session itself.
					if (previousSessionToken != null) {
						sendEndTime(previousSessionToken);
					}

					// save token for this session in case the process would be crashed and we would need to resend end time
					saveSessionToken(session.getLabel());

					// Audio starts only once a session exists, because AudioRecordTask stops
					// itself as soon as isSessionValid() is false.
					if (options.getMicrophoneEnabled()) {
						startAudioRecording();
					}
				}

				// if (status == fail)
				if ((status != null) && status.equals("fail")) {

					// null out our current session object
					session = null;

					// parse error code
					int errorCode = obj.getInt("code");
					// Code 100 only stops recording. Code 101 parses an expiry action and other
					// codes queue a generic message, both shown later by ExpiredBuildCheckTask.
					// Code 119 returns early and skips the clearing below.
					switch (errorCode) {
						case 100:
							break;

						case 101:
							pendingExpiry = parseExpiryAction(obj);
							break;

						case 119:
							enableOffline();
							return;

						default:
							pendingExpiry = new MessageAction();
							break;
					}

					// no sense in recording this session
					eventQueue.clearMemoryEvents();
					// Memory events are cleared first, so nothing recorded so far is sent once
					// offline mode is set.
					eventQueue.setOfflineMode(true);
				}
			} catch (Throwable t) {
				// Any parse or handling error is swallowed here. Steps already done stay done.
				logError("Throwable", t);
			}
		}

		/**
		 * Occurs when the session start request fails.
		 */
		@Override
		public void onFailure(Throwable t, String response) {
			super.onFailure(t, response);
			// A transport failure is treated the same as error code 119.
			enableOffline();
		}

		/**
		 * Switches the event queue to offline mode.
		 */
		private void enableOffline() {
			logVerbose("Could not connect to server endpoint " + endpoint + ", " + "setting event queue to offline mode");
			// The state event is queued before the switch, so it is kept for the offline queue.
			sendSimpleEvent(1);

			eventQueue.enableOfflineMode();
		}
	};

	/**
	 * Constructs the SDK instance.
	 */
	private Bootstrap() {

		// initialize components
		logVerbose("Constructing SDK instance, version=20160808-1d43db1");
		// The event queue must exist first, because the crash handler and all three trackers take
		// it.
		eventQueue = new EventManager();
		crashHandler = new CrashHandler(eventQueue, APP_STATE_PROVIDER);
		sensorListener = new ShakeDetector();

		// Installed at construction, so crashes before initialize() are also caught.
		crashHandler.installHandler();

		analytics = new AnalyticsTracker(eventQueue);
		mixpanel = new MixpanelTracker(eventQueue);
		newrelic = new NewRelicTracker(eventQueue);
	}

	/**
	 * Used for device storage.
	 */
	public SharedPreferences getSharedPreferences() {

		return preferences;
	}

	/**
	 * Starts Android system log recorder.
	 */
	private void startLogRecorder() {

		// consult options
		if (!options.getLogcatEnabled()) {
			return;
		}

		// pick a log reader
		LogSink callback = logListener;
		logVerbose("Session settings requested we'd record logcat");
		// The device log file is read directly when it exists. Otherwise a logcat process is used,
		// and logListener.onReaderStopped() makes the same fallback at runtime.
		if (new File("/dev/log/main").exists()) {
			logVerbose("using LogFileReader");
			logReader = new MainLogReader(callback);
		} else {
			logVerbose("using LogcatReader");
			logReader = new LogcatProcessReader(callback);
		}
		logReader.start();
	}

	public JSONObject getDeviceData() {
		return deviceData;
	}

	/**
	 * Tells the server that session has been started.
	 */
	private void startSession() {

		// since this method can be called on any activity don't repeat unnecessarily
		if (started) {
			return;
		}
		// options is null when the session asset failed to load.
		if (options == null) {
			return;
		}
		// Set before any work, so re-entry from further create and resume calls returns. If a
		// later step throws, the session start is not retried.
		started = true;

		// Taken before installHooks(), which schedules the session limit relative to this moment.
		sessionStartTime = System.currentTimeMillis();

		// install our hooks
		installHooks();

		// start logging
		startLogRecorder();

		// send the session start request on a background thread
		HandlerThread thread = new HandlerThread(NETWORK_THREAD_NAME, 1);
		// A dedicated thread keeps the handshake request off the calling thread. Because of the
		// started flag it is created once.
		thread.start();

		Handler netHandler = new Handler(thread.getLooper());
		netHandler.post(new SessionStartRunnable());
	}

	public SessionConfig getSessionAsset() {
		return sessionAsset;
	}

	public FeedbackPayload getSession() {
		return session;
	}

	/**
	 * Bootstraps the SDK with the given context.
	 */
	public void initialize(Context context) {
		// Set before the try, so a failed initialization is not attempted again on the next
		// activity.
		if (!initialized) {
			initialized = true;

			try {

				// grab reference to shared preferences
				preferences = context
						.getApplicationContext()
						.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				// fetch session configuration
				reloadSessionAsset(context);

				// grab device attributes
				deviceData = collectDeviceData(context);

				// cache system services
				packageManager = context.getPackageManager();
				activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkUtil.setManagers(connectivityManager, wifiManager);
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

				// listen for shake
				sensorListener.setListener(sensorCallback);

				// start listening to accelerometer if option set
				if (options.getShakeEnabled()) {
					// Needs sensorManager, assigned just above, and options loaded by
					// reloadSessionAsset(). If the asset fails to load, the exception skips this
					// whole block.
					startSensors(context);
				}

				// cache a reference to files directory
				if (context.getFilesDir() != null) {
					filesDirPath = context.getFilesDir().getAbsolutePath();
					logVerbose("Crashes and temporary data will be stored at " + filesDirPath);
				}

				// store events in file
				if (filesDirPath != null) {
					eventQueue.setEventsDir(new File(filesDirPath));
				}

				// hand the files directory to the crash handler
				crashHandler.sendStoredCrashes(filesDirPath);

				try {
					// Lookup failures are ignored. installerPackage then stays null and is sent as
					// such in the handshake.
					installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				} catch (Throwable t) {
				}

			} catch (Exception exception) {
				logError("Failed to initialize", exception);
			}

			if (context instanceof Activity) {
				try {
					// registerActivityLifecycleCallbacks exists from API 14. On older systems only
					// the static forwarders drive the lifecycle.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						((Activity) context).getApplication()
								.registerActivityLifecycleCallbacks(new ActivityLifecycleForwarder());
					}
				} catch (Exception e) {
					logError("Exception caught and ignored", e);
				}
			}

		}
	}

	/**
	 * Loads SessionConfig object.  Throws if the file is not found, or it cannot be parsed.
	 */
	public void reloadSessionAsset(Context context) throws IOException, JSONException {

		// open session asset
		sessionAsset = SessionConfig.load(context, endpoint);
		// SessionConfig.load() receives the endpoint from the previous load, which is null on the
		// first call, before it is overwritten here.
		appId = sessionAsset.getProjectId();
		buildId = sessionAsset.getBuildId();
		testerId = sessionAsset.getTesterId();
		secret = sessionAsset.getSecret();
		endpoint = sessionAsset.getServerEndpoint();

		// Asset options replace any options loaded earlier, including ones that came from the
		// server.
		loadOptions(sessionAsset.getOptions());

		logVerbose("Initializing LanviZa with testerId " + sessionAsset.getTesterId() + " and server endpoint " + sessionAsset.getServerEndpoint());

		// print the parsed options
		logVerbose("Loaded with options: " + options.toString());

		// warn developer that video won't be included
		if (!options.getVideoEnabled()) {
			logVerbose("As requested by developer, not recording video at all");
		}
	}

	/**
	 * Loads LanviZa options from comma-separated string.
	 */
	protected void loadOptions(String apiOptions) {

		// create recording options from string
		options = new OptionsParser().parseOptions(apiOptions.split(","));

		// The queue is handed every new options object, so it always follows the latest parse.
		eventQueue.setSettings(options);
	}

	/**
	 * Returns parsed recording options.
	 */
	public RecordingOptions getOptions() {
		return options;
	}

	/**
	 * Returns the currently active activity, or null if not such exists.
	 */
	private Activity getCurrentActivity() {

		if (activityRef == null) {
			return null;
		} else {
			// Weak, so this returns null once the activity has been collected.
			return (Activity) activityRef.get();
		}

	}

	public ApiClient getRestClient() {
		return restClient;
	}

	/**
	 * Registers battery monitor on context.
	 */
	private void registerBatteryReceiver(Context context) {

		// is option on? (options is null when the session asset failed to load)
		if (options == null || !options.getBatteryEnabled()) {
			return;
		}

		// only once for the same context
		if (receiversByContext.containsKey(context)) {
			return;
		}

		// register receiver
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		BatteryReceiver batteryLevelReceiver = new BatteryReceiver();
		batteryLevelReceiver.setListener(batteryListener);
		context.registerReceiver(batteryLevelReceiver, intentFilter);

		// keep a reference
		receiversByContext.put(context, batteryLevelReceiver);

		logVerbose("Registered battery receiver " + batteryLevelReceiver + " on " + context);
	}

	/**
	 * Removes battery receivers from context.
	 */
	private void unregisterBatteryReceiver(Context context) {

		// do we even have a receiver here? The options may have changed since it was registered.
		if (!receiversByContext.containsKey(context)) {
			return;
		}

		// anything registered?
		BroadcastReceiver batteryLevelReceiver = (BroadcastReceiver) receiversByContext.remove(context);
		if (batteryLevelReceiver != null) {
			logVerbose("Unregistering battery receiver " + batteryLevelReceiver + " from context " + context);
			context.unregisterReceiver(batteryLevelReceiver);
		}

	}

	/**
	 * Assigned in initialize(). startSensors() registers the accelerometer with
	 * SensorManager.SENSOR_DELAY_NORMAL.
	 */
	private SensorManager sensorManager;

	/**
	 * Registers the shake detector for accelerometer readings.
	 */
	private void startSensors(Context context) {

		// register for accelerometer updates
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Executed every time a context is created
	 */
	private void onContextInit(Context context) {

	}

	private String installerPackage;

	/**
	 * OnCreate receiver, initializes and starts the session.
	 */
	private void onActivityCreatedInternal(Activity activity) {

		// ignore LanviZa activities
		Activity filteredActivity = filterLanviZaActivity(activity);
		// The SDK's own screens neither initialize nor start the session.
		if (filteredActivity == null) {
			return;
		}

		// initialize() and startSession() are both guarded by flags, so calling them on every
		// create and resume is harmless.
		initialize(activity);
		startSession();
	}

	/**
	 * OnResume receiver.
	 */
	private void onActivityResumedInternal(Activity activity) {
		if (filterLanviZaActivity(activity) == null) {
			// this is a LanviZa activity, return without doing anything
			return;
		}


		initialize(activity);
		startSession();

		// keep track of our most recent activity
		currentActivityName = activity.getClass().getName();
		// An event is sent only when the name differs from the last one sent.
		sendActivityChange();

		// Weak, so a paused or finished activity is not kept alive by this reference.
		activityRef = new WeakReference(activity);
		// The reference is set before the foreground transition, which onActivityStopInternal
		// relies on.
		onForeground();
		logVerbose("onActivityResumed " + currentActivityName);

		// look for registered battery listeners and register them if option is checked
		registerBatteryReceiver(activity);
		startFrontCamera(activity);
	}

	private CameraOverlay frontCamera = null;

	/**
	 * Hiding clears the field, so the next resume can show a fresh overlay.
	 */
	private void stopFrontCamera(Context context) {
		if (frontCamera == null) {
			return;
		}
		frontCamera.hide(context);
		frontCamera = null;
	}

	private void startFrontCamera(final Context context) {

		// options is null when the session asset failed to load.
		if (options == null) {
			return;
		}

		if (!options.getVideoFrontCamera()) {
			return;
		}

		// At most one overlay exists. The paused activity's stopFrontCamera() clears it before the
		// next resume.
		if (frontCamera != null) {
			return;
		}

		frontCamera = new CameraOverlay(context, new FrameCallback() {
			@Override
			public void onFrame(long timestamp, Bitmap bitmap) {
				sendFrontCameraCapture(timestamp, bitmap);
			}
		});
		frontCamera.show(context);
	}

	/**
	 * OnPause receiver. Clears the activity reference, dismisses the dialog,
	 * stops the battery monitor and the front camera.
	 */
	private void onActivityPausedInternal(final Activity activity) {
		// Null means no SDK-tracked activity is in front. onActivityStopInternal reads it to
		// detect going to the background.
		activityRef = null;

		// dismiss any open dialogs
		DialogUtils.dismissSafely(feedbackDialog);
		// The dialog belongs to the pausing activity's window, so it is dismissed with it.
		feedbackDialog = null;

		// stop battery monitor (if registered)
		unregisterBatteryReceiver(activity);

		// stop the front camera
		stopFrontCamera(activity);
	}

	/**
	 * onStop receiver, if there is no activity running, go background as well.
	 */
	private void onActivityStopInternal(Activity activity) {

		// When switching activities, the next activity resumes before the previous one stops.
		// activityRef is then non-null and no background transition is recorded.
		if (activityRef == null) {
			onBackground();
		}
	}

	/**
	 * Called when the app moves to the foreground.
	 */
	private void onForeground() {

		// inBackground is true here at the first resume and after onBackground() set it. The resume
		// path runs only when background recording is off, and the flag is cleared either way.
		if (inBackground && options != null && !options.getRecordOnBackground()) {

			// send foreground state
			if (eventQueue != null) {
				sendSimpleEvent(5);
			}

			// resume stats hooks
			hookManager.resume();

			// resume the log reader
			if (logReader != null) {
				logReader.resumeReading();
			}
		}

		inBackground = false;
	}

	/**
	 * Called when the app moves to the background.
	 */
	private void onBackground() {
		if (eventQueue != null) {
			// Hooks run one last time before the state event and the flush, so the final samples
			// go out before pausing.
			if (!inBackground && options != null && !options.getRecordOnBackground()) {

				// execute known stats hooks
				hookManager.run();

				// send background state
				sendSimpleEvent(4);

				// flush pending events
				eventQueue.flush();

				// stop collecting hook stats
				hookManager.pause();

				// pause the logcat reader
				if (logReader != null) {
					logReader.pause();
				}

			}

			// Only set when the event queue exists, so the flag does not change before
			// construction completes.
			inBackground = true;
		}
	}

	/**
	 * True while the app is considered to be in the background.
	 */
	private boolean inBackground = true;

	/**
	 * Screenshot capturer listener.
	 */
	private ScreenshotCapturer.ScreenshotListener screenshotCallback = new ScreenshotCapturer.ScreenshotListener() {

		@Override
		public void onStop() {
		}

		@Override
		public void onFrameSent(int frameSize) {
		}

		@Override
		public void onDelayChanged(long delayMs) {
		}

	};

	/**
	 * Subscribe to location changes.
	 */
	public static void onLocationChanged(Location location) {

		getInstance().onLocation(location);
	}

	/**
	 * Whether the activity is the main activity.
	 */
	public static boolean isTaskRoot(Activity activity) {
		return getInstance().isTaskRootActivity(activity);
	}

	/**
	 * Back button receiver.
	 */
	private void onBackPressedInternal(Activity activity) {
	}

	/**
	 * Records a touch event on a view.
	 */
	public void onViewTouch(View view, MotionEvent motionEvent) {

		// Same layout as recordTouch(): "t" 0 marks a touch, and raw coordinates are truncated, so
		// 120.7 becomes 120.
		Map<String, Object> data = new HashMap<String, Object>(4);
		data.put("t", 0);
		data.put("act", motionEvent.getAction());
		data.put("x", (int) motionEvent.getRawX());
		data.put("y", (int) motionEvent.getRawY());
		Event event = new Event(3, data);
		eventQueue.addEvent(event);
	}

	/**
	 * Session-specific data.
	 */
	private JSONObject collectDeviceData(Context context) {

		// keep session data in a JSON object
		JSONObject clientData = new JSONObject();

		// Any failure returns the object with only the keys added before it.
		try {
			DeviceInfo devices = new DeviceInfo();
			int cores = devices.getCpuCores();

			// get the display metrics
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;
			int density = displayMetrics.densityDpi;

			clientData.put("product", Build.PRODUCT);
			clientData.put("deviceModel", Build.MODEL);
			clientData.put("brand", Build.BRAND);
			clientData.put("bootloader", Build.BOOTLOADER);
			clientData.put("board", Build.BOARD);
			clientData.put("deviceId", Build.ID);
			clientData.put("device", Build.DEVICE);
			clientData.put("display", Build.DISPLAY);
			clientData.put("manufacturer", Build.MANUFACTURER);
			clientData.put("osRelease", Build.VERSION.RELEASE);
			// Numeric values are stored as strings throughout this object.
			clientData.put("apiLevel", String.valueOf(Build.VERSION.SDK_INT));
			clientData.put("screenWidth", String.valueOf(width));
			clientData.put("screenHeight", String.valueOf(height));
			clientData.put("screenDensity", String.valueOf(density));
			clientData.put("cpuCores", String.valueOf(cores));
			clientData.put("abi", Build.CPU_ABI);
			clientData.put("abi2", Build.CPU_ABI2);
			clientData.put("memorySize", String.valueOf(devices.getMemorySize()));
			clientData.put("osVersion", devices.getOsVersion());
			clientData.put("isRoot", String.valueOf(devices.isRoot()));
			clientData.put("localeCountry", Locale.getDefault().getCountry());
			clientData.put("localeLanguage", Locale.getDefault().getLanguage());

		} catch (Exception e) {
		}

		// return whatever we've got
		return clientData;
	}

	/**
	 * Sends a state event to our server.
	 */
	private void sendSimpleEvent(int eventType) {

		// create a simple state metric event
		Map<String, Object> measurement = new HashMap<String, Object>(1);
		measurement.put("type", eventType);
		Event event = new Event(16, measurement);

		eventQueue.addEvent(event);
	}

	/**
	 * Pending expired build action.  It is launched once an activity is available.
	 */
	private Action pendingExpiry = null;

	/**
	 * Launches the pending expired build action.
	 */
	private void checkExpiredBuild(Activity activity) {

		// Cleared only after launch() succeeds, so a throwing launch is retried on the next
		// one-second check. Nulling the session makes isSessionValid() false, which stops
		// recording.
		if (pendingExpiry != null) {
			try {
				pendingExpiry.launch(activity);

				session = null;
				pendingExpiry = null;

			} catch (Throwable t) {
				Log.w("TESTFAIRYSDK", "BuildExpired Throwable", t);
			}

		}
	}

	/**
	 * Writes a verbose message to logcat.
	 */
	private void logVerbose(String message) {

		Log.v("TESTFAIRYSDK", message);
	}

	/**
	 * Writes an error message to logcat.
	 */
	private void logError(String message, Throwable t) {

		Log.e("TESTFAIRYSDK", message, t);
	}

	/**
	 * Class responsible for executing our hooks
	 */
	private HookManager hookManager = new HookManager();

	/**
	 * Installs the enabled hooks and starts the timers.
	 */
	private void installHooks() {
		logVerbose("Installing hooks");

		// Hooks come from the options loaded at startSession(), before the handshake. Options
		// later received from the server do not add or remove hooks.
		if (options.getCpuEnabled()) {
			SystemHook hook = new SystemHook(eventQueue);
			hookManager.addHook(hook);
		}

		if (options.getNetworkEnabled()) {
			// Kept in frameStats so ScreenshotUploadCallback can record upload traffic on it.
			frameStats = new FrameHook(eventQueue);
			hookManager.addHook(frameStats);
		}


		if (options.isProcessEnabled()) {
			ProcessHook hook = new ProcessHook(eventQueue, activityManager);
			hookManager.addHook(hook);
		}

		// memory
		MemoryHook hookMemory = new MemoryHook(eventQueue, activityManager, packageManager);
		// Memory, signal strength and connectivity hooks are added whatever the options say.
		hookManager.addHook(hookMemory);

		if (options.getPhoneSignalEnabled()) {
			PhoneStateHook hook = new PhoneStateHook(eventQueue, telephonyManager);
			hookManager.addHook(hook);
		}

		// record signal strength
		TelephonyHook hook = new TelephonyHook(eventQueue, telephonyManager);
		hookManager.addHook(hook);

		if (options.getGpsEnabled()) {
			locationHook = new LocationHook(eventQueue, locationManager);
			hookManager.addHook(locationHook);
		}

		if (options.getWifiEnabled()) {
			WifiHook wifiHook = new WifiHook(eventQueue, NetworkUtil.getWifiManager());
			hookManager.addHook(wifiHook);
		}

		if (options.isActionsEnabled()) {
			ActionHook actionHook = new ActionHook(eventQueue, APP_STATE_PROVIDER);
			hookManager.addHook(actionHook);
		}

		// connectivity hook
		ConnectivityHook connectivityHook = new ConnectivityHook(eventQueue);
		hookManager.addHook(connectivityHook);

		if (options.getVideoFrontCamera()) {
		}

		// A single Timer thread runs every task below, so a slow task delays all the others.
		Timer recordTimer = new Timer("lanviza-recorder");

		// keep track of our FPS
		recordTimer.schedule(new FpsTask(), 0, 1000);

		// take screenshots
		recorder = new ScreenshotCapturer(eventQueue, options, APP_STATE_PROVIDER, new ActivityProvider(null, null) {
			@Override
			public Activity getActivity() {
				return getCurrentActivity();
			}
		}, screenshotCallback);
		// Polled every 250 ms, so at most four capture attempts per second.
		recordTimer.schedule(recorder, 0, 250);

		// gather metrics at 1Hz
		recordTimer.schedule(hookManager, 0, 1000);

		// check for expired build
		recordTimer.schedule(new ExpiredBuildCheckTask(), 0, 1000);

		// send heartbeats
		recordTimer.schedule(new HeartbeatTask(), 0, 60000);

		// run the crash handler task once after 5 sec
		recordTimer.schedule(new InstallCrashHandlerTask(), 5000);

		// -1 means unlimited. Otherwise the task fires once; for example, 600000 ends the session
		// ten minutes after this point.
		if (options.getSessionLengthCap() != -1) {
			recordTimer.schedule(sessionLimitTask, options.getSessionLengthCap());
		}

		// create our thread
		HandlerThread dataThread = new HandlerThread("lanviza-screenshot-handler", 1);
		// screenshotHandler is created only here. onSwapBuffers() posts capture work to it.
		dataThread.start();

		// give him a handler
		screenshotHandler = new Handler(dataThread.getLooper());
	}

	private class InstallCrashHandlerTask extends TimerTask {

		@Override
		public void run() {
			crashHandler.installHandler();
		}
	}

	/**
	 * Sends heartbeat event.
	 */
	private class HeartbeatTask extends TimerTask {

		@Override
		public void run() {

			// send heart beat events
			if (eventQueue != null) {
				// A heartbeat goes out every 60 s and is flushed right away rather than waiting
				// for other events.
				Event event = new Event(0);
				eventQueue.addEvent(event);
				eventQueue.flush();
			}
		}
	}

	private class ExpiredBuildCheckTask extends TimerTask {

		@Override
		public void run() {
			// Cheap check first, so the activity is only looked up when an action is waiting.
			if (pendingExpiry != null) {
				Activity activity = getCurrentActivity();
				if (activity != null) {
					checkExpiredBuild(activity);
				}
			}
		}
	}

	/**
	 * Set once the session has been started.
	 */
	private boolean started = false;

	/**
	 * Whether the data network is known to be available.
	 */
	private boolean dataNetworkAvailable = true;

	/**
	 * Returns the singleton instance.
	 */
	public static Bootstrap getInstance() {

		// Lazy creation. The second check under the lock stops two threads that both saw null from
		// each building an instance.
		if (instance == null) {
			synchronized (INSTANCE_LOCK) {
				if (instance == null) {
					instance = new Bootstrap();
				}
			}
		}

		return instance;
	}

	/**
	 * Called when a screenshot upload succeeded.
	 */
	private void onDataAvailable() {

		// ignore if we know already
		if (dataNetworkAvailable) {
			// Only a change of state produces an event. Repeated successes are no-ops.
			return;
		}

		// flag connectivity available
		dataNetworkAvailable = true;

		// send alert to server
		Map<String, Object> payload = new HashMap<String, Object>(2);
		payload.put("data", "true");
		Event event = new Event(15, payload);
		eventQueue.addEvent(event);

		Log.d("TESTFAIRYSDK", "Data network is available again");

		// flush events
		eventQueue.flush();
	}

	/**
	 * Called when connectivity is lost.
	 */
	private void onDataUnavailable() {

		// ignore if we know already
		if (!dataNetworkAvailable) {
			return;
		}

		// flag connectivity lost
		dataNetworkAvailable = false;

		// send one event only
		Map<String, Object> payload = new HashMap<String, Object>(2);
		payload.put("data", "false");
		Event event = new Event(15, payload);
		eventQueue.addEvent(event);

		Log.d("TESTFAIRYSDK", "Data network is unavailable");
	}

	/**
	 * Set when a screenshot upload failed.
	 */
	private boolean waitingForScreenshot = false;

	/**
	 * Last screenshot upload request.
	 */
	private RequestData pendingUpload = null;

	/**
	 * Sends a previously captured screenshot again.
	 */
	private void resendScreenshot(RequestData requestData) {

		try {

			logVerbose("Resending previous screenshot");

			// A new client is made per attempt. A failure abandons the frame and restarts capture
			// rather than retrying again.
			new ApiClient(session.getDescription())
					.sendImage(requestData.params, requestData.body, requestData.callback);

		} catch (Throwable t) {

			Log.e("TESTFAIRYSDK", StringTable.SCREENSHOT_SEND_FAILED);

			// restart the state machine
			resetCaptureState();
		}
	}

	/**
	 * Sends front camera capture to server
	 */
	public void sendFrontCameraCapture(long timestamp, Bitmap bitmap) {

		// let's see if our session is valid
		if (!APP_STATE_PROVIDER.isSessionValid()) {
			// Camera frames are dropped once the session is invalid or has no token.
			return;
		}

		try {

			// build request object
			Map<String, String> params = new HashMap<String, String>(8);
			params.put("sessionToken", session.getLabel());
			params.put("timestamp", String.valueOf(timestamp));
			params.put("type", String.valueOf(1));
			// Shares screenshotSeq with screen captures. Type 1 marks a camera frame and type 0 a
			// screen frame, and camera frames are sent as JPEG at quality 60.
			params.put("seq", String.valueOf(screenshotSeq++));

			ApiClient client = new ApiClient(session.getDescription());
			client.sendImage(params, BitmapUtils.toJpegBytes(bitmap, 60), new ResponseHandler());

		} catch (Throwable t) {
			Log.e("TESTFAIRYSDK", "Exception", t);
		}

	}

	/**
	 * Called when a screenshot upload failed.
	 */
	private void setWaitingForUpload() {
		// Unlike resetCaptureState(), this keeps pendingUpload and pendingBitmap, so the failed
		// request can be resent.
		waitingForScreenshot = true;
		sending = false;
		lastCaptureFinishTime = System.currentTimeMillis();
	}

	/**
	 * Fully stops the screenshot routine.
	 */
	private void resetCaptureState() {
		// Both this and setWaitingForUpload() stamp the finish time, whichever way the frame
		// ended.
		waitingForScreenshot = false;
		pendingUpload = null;
		pendingBitmap = null;
		pendingViewNode = null;
		sending = false;
		lastCaptureFinishTime = System.currentTimeMillis();
	}

	/**
	 * Returns the name of the current screen.
	 */
	private String getCurrentActivityName() {
		return currentActivityName;
	}

	/**
	 * Called after objects such as dialogs are shown.
	 */
	private void onObjectShown(Object object) {

	}

	/**
	 * Shows the dialog built by the builder.
	 */
	private AlertDialog showAlert(AlertDialog.Builder builder) {

		return builder.show();
	}

	/**
	 * Checkpoint forwarder.
	 */
	public static void oTFPC(String text) {

		getInstance().logCheckpoint(text);
	}

	/**
	 * TestFlight log forwarder.
	 */
	public static void oTFL(String text) {

		getInstance().logTestFlight(text);
	}

	/**
	 * Sets the currently visible view.
	 */
	public static void oCIV(View view) {

		getInstance().setVisibleView(view);
	}

	/**
	 * Returns null for LanviZa's own activities, otherwise the activity.
	 */
	public static Activity filterLanviZaActivity(Activity activity) {

		// no activity, no fun
		if (activity == null) {
			// A null activity is treated like one of the SDK's own: callers skip it.
			return null;
		}

		// check for our own activity classes
		if ((activity instanceof AutoUpdateActivity) || (activity instanceof ProvideFeedbackActivity) || (activity instanceof WelcomeActivity)) {
			return null;
		}

		return activity;
	}

	/**
	 * Counts frames drawn, reported every second.
	 */
	private int frameCount = 0;

	public static void oUR() {
		getInstance().captureGlFrame();
	}

	/**
	 * Reads the current GL surface and hands the frame to the recorder.
	 */
	private void captureGlFrame() {
		// Frames are counted before any check, so FPS is reported even with video off.
		this.frameCount++;

		// time to take a screenshot?
		if (!options.getVideoEnabled()) {
			return;
		}

		// keep track of time between screenshots
		long elapsed = System.currentTimeMillis() - lastCaptureTime;
		// For example, with a 1000 ms interval and a capture 700 ms ago, this frame is skipped.
		if (elapsed < options.getScreenshotInterval()) {
			return;
		}

		// our current data state
		final EGL10 egl = (EGL10) EGLContext.getEGL();
		final EGLDisplay display = egl.eglGetCurrentDisplay();
		if (display == EGL10.EGL_NO_DISPLAY) {
			return;
		}

		// are we sending?
		if (sending || capturing) {
			return;
		}

		// flag as capturing
		capturing = true;

		// read pixels
		try {

			// grab the current surface to query width/height
			final EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
			int width = queryWidth(egl, display, surface);
			int height = queryHeight(egl, display, surface);
			final GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

			// update our cached width/height if it changed
			if ((viewWidth != width) || (viewHeight != height) || (pixels == null) || (pixelBuffer == null)) {
				viewWidth = width;
				viewHeight = height;
				pixels = new int[viewWidth * viewHeight];
				pixelBuffer = IntBuffer.wrap(pixels);
			}

			// copy pixels to buffer
			gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			// glReadPixels returns rows bottom-up from the lower-left origin, so they are flipped
			// before building the bitmap.
			BitmapUtils.flipVertically(pixels, viewWidth, viewHeight);

			Bitmap rawScreenshot = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			recorder.submitFrame(rawScreenshot);

			// Stamped only on success, so a failed read is retried on the next call instead of
			// waiting a full interval.
			lastCaptureTime = System.currentTimeMillis();
		} catch (Throwable t) {
		} finally {

			// clear the flag
			capturing = false;
		}
	}

	/**
	 * Removes any internal assets from the current asset list.
	 */
	public static String[] aml(String[] fileList) {

		// hide our asset from the list
		List<String> realList = new LinkedList<String>();
		for (String file : fileList) {
			// Only an exact name match is hidden. All other entries keep their order.
			if (file.equals("lanviza_session.json")) {
				Log.v("TESTFAIRYSDK", "Removing " + file + " from assets list");
			} else {
				realList.add(file);
			}
		}

		// return what we got
		return realList.toArray(new String[0]);
	}

	/**
	 * WebView load data forwarder.
	 */
	public static void LDWBU(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

		getInstance().captureWebViewUrl(view, baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * Camera preview forwarder.
	 */
	public static void onPreviewFrame(byte[] bytes, Camera camera) {

		getInstance().onPreview(bytes, camera);
	}

	/**
	 * Dialog shown forwarder.
	 */
	public static void onShow(Object object) {

		getInstance().onObjectShown(object);
	}

	/**
	 * Dialog builder show forwarder.
	 */
	public static AlertDialog onShow(AlertDialog.Builder builder) {

		return getInstance().showAlert(builder);
	}

	/**
	 * Forwarders.
	 */
	public static void sendAnalyticsEvent(Map event) {

		getInstance().analytics.sendEvent(event);
	}

	/**
	 * Sets the analytics screen name.
	 */
	public static void setAnalyticsScreenName(String screenName) {

		getInstance().analytics.setScreenName(screenName);
	}

	/**
	 * Mixpanel event forwarder.
	 */
	public static void sendMixpanelEvent(Object ga, String eventName, Object properties) {

		getInstance().mixpanel.sendEvent(eventName, properties);
	}

	/**
	 * Mixpanel map event forwarder.
	 */
	public static void sendMixpanelMapEvent(Object ga, String eventName, Object properties) {

		getInstance().mixpanel.trackEvent(eventName, properties);
	}

	/**
	 * New relic event forwarder.
	 */
	public static void sendNewrelicEvent(String eventName) {

		getInstance().newrelic.trackAction(eventName);
	}

	/**
	 * New relic metric forwarder.
	 */
	public static void recordMetricNewrelicEvent(String name, String category, int count, double totalValue, double exclusiveValue, Object countUnit, Object valueUnit) {

		getInstance().newrelic.trackMetric(name, category, count, totalValue, exclusiveValue, countUnit, valueUnit);
	}

	/**
	 * Keep track of renderers per GLSurfaceView.
	 */
	private WeakHashMap glRenderers = new WeakHashMap();

	/**
	 * Stores the renderer of a GLSurfaceView.
	 */
	public static void glSurfaceViewSetRenderer(GLSurfaceView surfaceView, GLSurfaceView.Renderer renderer) {

		getInstance().storeRenderer(surfaceView, renderer);
	}

	public static GL10 onGlSurfaceDraw(GLSurfaceView.Renderer renderer, GL10 gl) {

		// The renderer draws through the returned GL, so FpsTask can report its draw counts.
		return new CountingGL10(getInstance().onGlDraw(renderer, gl), getInstance().glStats);
	}

	public static void onGlSurfaceChanged(GL10 gl, int width, int height) {

		getInstance().onGlSizeChanged(gl, width, height);
	}

	public static void onCoronaSurfaceChanged(GL10 gl, int width, int height) {

		getInstance().onGlSizeChanged(gl, width, height);
	}

	public static SurfaceHolder onSurfaceViewCreated(SurfaceView view, SurfaceHolder holder) {

		return getInstance().wrapSurfaceView(view, holder);
	}

	public static SurfaceHolder onSurfaceViewChanged(SurfaceView view, SurfaceHolder holder, int format, int width, int height) {

		return getInstance().wrapSurfaceChanged(view, holder, format, width, height);
	}

	public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewCreated(SurfaceHolder holder) {

		return getInstance().wrapHolder(holder);
	}

	public static void onSurfaceViewOnDraw(SurfaceView surfaceView, Canvas canvas) {

		getInstance().drawSurface(surfaceView, canvas);
	}

	public static void onServiceCreate(Service service) {

		Log.d("TESTFAIRYSDK", "onServiceCreate " + service.getClass().getName());

		// initialize!
		Context context = service.getApplicationContext();
		getInstance().initialize(context);
	}

	public static void onActivityCreated(Activity activity) {

		getInstance().onActivityCreatedInternal(activity);
	}

	public static void onActivityResumed(Activity activity) {

		getInstance().onActivityResumedInternal(activity);
	}

	public static void onActivityPaused(Activity activity) {

		getInstance().onActivityPausedInternal(activity);
	}

	public static void onActivityStop(Activity activity) {

		getInstance().onActivityStopInternal(activity);
	}

	public static void onBackPressed(Activity activity) {

		getInstance().onBackPressedInternal(activity);
	}

	public static void oTE(View view, MotionEvent motionEvent) {

		getInstance().recordVisibleViewTouch(view, motionEvent);
	}

	public static void onDispatchTouchEvent(MotionEvent motionEvent) {

		getInstance().recordTouch(motionEvent);
	}

	public static void onDispatchKeyEvent(KeyEvent keyEvent) {

		getInstance().recordKey(keyEvent);
	}

	public static void startActivity(Activity activity, Intent intent) {

		getInstance().onStartActivity(activity, intent);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int code) {

		getInstance().recordIntent(activity, intent, code);
	}

	/**
	 * Hooks.
	 */
	public static void onFragmentResumed(Object fragment) {

		getInstance().onFragmentResumedInternal(fragment);
	}

	/**
	 * Filters out AdMob URL intents and stores the final url.
	 */
	private void captureWebViewUrl(WebView view, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

		// parse for AFMA_OpenNativeApp url (admob)
		Pattern regex = Pattern.compile("^.+;AFMA_OpenNativeApp\\('([^']+)'\\).+$");
		// Matches only when the whole data string has at least one character before
		// ";AFMA_OpenNativeApp('…')" and at least one after it.
		Matcher matcher = regex.matcher(data);

		// if we find it in the data
		if (matcher.matches()) {

			// The quoted argument is URL-decoded and stored per WebView. addAdInfo() reads it
			// back.
			String target = StringUtils.urlDecode(matcher.group(1));

			// keep track of this URL
			webViewUrls.put(view, target);
		}
	}

	/**
	 * Used to keep track of where webview is redirecting too.
	 */
	private WeakHashMap webViewUrls = new WeakHashMap(2);

	private boolean isTaskRootActivity(Activity activity) {

		boolean isEntryPoint = false;

		try {
			// A null mainActivityName throws here, and the result is then false.
			isEntryPoint = mainActivityName.equals(activity.getClass().getCanonicalName());
		} catch (Exception e) {
		}

		return isEntryPoint;
	}

	private void onFragmentResumedInternal(Object fragment) {

		// keep track of our most recent screen
		String fragmentName = fragment.getClass().getName();
		currentActivityName = fragmentName;
		sendActivityChange();
	}

	long lastTimeMs = 0L;

	/**
	 * Sends a screen change event if the current screen changed.
	 */
	private void sendActivityChange() {

		// The initial previous name is "", so the first non-empty name is always sent. Fragments
		// overwrite the same slot as activities.
		if ((currentActivityName != null) && !currentActivityName.equals(previousActivityName)) {

			// Updated before sending, so a repeat resume of the same screen sends nothing.
			previousActivityName = currentActivityName;

			// build request object
			Map<String, Object> data = new HashMap<String, Object>(2);
			data.put("name", currentActivityName);
			Event event = new Event(18, data);

			eventQueue.addEvent(event);
		}
	}

	/**
	 * Activity that is currently running.
	 */
	private String currentActivityName = "";
	private String previousActivityName = "";

	private void logCheckpoint(String checkpoint) {

		if (checkpoint != null) {
			Log.d("lanviza-checkpoint", checkpoint);
		}
	}

	private void logTestFlight(String checkpoint) {

		if (checkpoint != null) {
			Log.d("testflight", checkpoint);
		}
	}

	/**
	 * Returns labels of the applications that can handle the intent.
	 */
	public List resolveIntentActivities(Context context, Intent intent) {

		ArrayList<String> applicationNames = new ArrayList<String>();

		// query package manager
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> intentActivities = packageManager.queryIntentActivities(intent, 0);

		if (intentActivities != null) {
			for (ResolveInfo info : intentActivities) {
				// Each match contributes its application's label, so one app with two matching
				// activities appears twice.
				String text = info.activityInfo.applicationInfo.loadLabel(packageManager).toString();
				applicationNames.add(text);
			}
		}

		return applicationNames;
	}

	private void onStartActivity(Activity from, Intent to) {

	}

	private void recordIntent(Activity from, Intent to, int code) {

		// only keep action intents
		if ((to != null) && (to.getAction() != null)) {

			// build intent data
			Map<String, Object> data = new HashMap<String, Object>();
			data.put(StringTable.INTENT_SOURCE_KEY, from.getClass().getName());
			data.put(StringTable.INTENT_REQUEST_CODE_KEY, code);
			data.put(StringTable.INTENT_TYPE_KEY, to.getType());
			data.put(StringTable.INTENT_ACTION_KEY, to.getAction());

			// varying pieces
			try {
				// If serialization fails partway, the event is still sent with the keys added so
				// far.
				data.put(StringTable.INTENT_CATEGORIES_KEY, JsonUtils.toJsonArray(to.getCategories()));
				data.put(StringTable.INTENT_EXTRAS_KEY, JsonUtils.toJsonObject(to.getExtras()));
				data.put(StringTable.INTENT_RESOLVED_KEY, JsonUtils.toJsonArray(resolveIntentActivities(from, to)));
			} catch (JSONException e) {
				Log.e("TESTFAIRYSDK", "Could not serialize", e);
			}

			// send it now
			Event event = new Event(9, data);
			eventQueue.addEvent(event);
		}
	}

	private void onPreview(byte[] bytes, Camera camera) {

	}

	/**
	 * Set via oCIV.
	 */
	private WeakReference visibleViewRef = null;

	private void setVisibleView(View view) {

		visibleViewRef = new WeakReference(view);
	}

	private boolean isViewShown() {

		// False when no view was set, when it was collected, or when it is not currently shown.
		return (visibleViewRef != null) && (visibleViewRef.get() != null) && ((View) visibleViewRef.get()).isShown();
	}

	private void recordTouch(MotionEvent motionEvent) {

		// never fail
		try {

			Map<String, Object> data = new HashMap<String, Object>(4);
			data.put("t", 0);
			data.put("act", motionEvent.getAction());
			data.put("x", (int) motionEvent.getRawX());
			data.put("y", (int) motionEvent.getRawY());
			Event event = new Event(3, data);
			eventQueue.addEvent(event);

		} catch (Exception e) {
		}

	}

	private void recordKey(KeyEvent keyEvent) {

		// never fail
		try {

			Map<String, Object> data = new HashMap<String, Object>(4);
			data.put("t", 1);
			data.put("act", keyEvent.getAction());
			data.put("kc", keyEvent.getKeyCode());
			Event event = new Event(3, data);
			eventQueue.addEvent(event);

		} catch (Exception e) {
		}

	}

	/**
	 * Records touches on views inside the visible view.
	 */
	private void recordVisibleViewTouch(View view, MotionEvent motionEvent) {

		// make sure there's a view
		if (visibleViewRef != null) {

			// check if there's a reference to visible view
			View visibleView = (View) visibleViewRef.get();
			if (visibleView != null) {

				// let's see if this view is a child of the visible view
				View parent = ViewUtils.findRootView(visibleView);
				// Only touches inside the visible view's window hierarchy are recorded.
				if (ViewUtils.containsView(parent, view)) {

					// log this touch
					recordTouch(motionEvent);
				}
			}
		}

	}

	private WeakHashMap surfaceHolders = new WeakHashMap();

	/**
	 * Reuses one wrapper per holder, so repeated change callbacks return the same wrapper.
	 */
	private SurfaceHolder wrapSurfaceHolder(SurfaceHolder surfaceHolder, int format, int width, int height) {

		// is there any surface to draw on?
		if (surfaceHolder == null) {
			return null;
		}

		// do nothing if screenshots are forbidden
		if (!options.getVideoEnabled()) {
			return surfaceHolder;
		}

		// do nothing if there's no valid session
		if (!APP_STATE_PROVIDER.isSessionValid()) {
			return surfaceHolder;
		}

		// do we know this holder already?
		OverlayDrawer wrapperHolder = (OverlayDrawer) surfaceHolders.get(surfaceHolder);
		// The WeakHashMap drops the wrapper once its holder is collected.
		if (wrapperHolder == null) {
			wrapperHolder = new OverlayDrawer(surfaceHolder);
			surfaceHolders.put(surfaceHolder, wrapperHolder);
		}

		// that's our new surface holder to draw onto
		return wrapperHolder;
	}

	private SurfaceHolder wrapHolder(SurfaceHolder surfaceHolder) {

		// is there any surface to draw on?
		if (surfaceHolder == null) {
			return null;
		}

		// do nothing if screenshots are forbidden
		if (!options.getVideoEnabled()) {
			return surfaceHolder;
		}

		// do nothing if there's no valid session
		if (!APP_STATE_PROVIDER.isSessionValid()) {
			return surfaceHolder;
		}

		// Always builds a new wrapper, replacing any earlier one for this holder.
		OverlayDrawer wrapperHolder = new OverlayDrawer(surfaceHolder);
		surfaceHolders.put(surfaceHolder, wrapperHolder);

		// that's our new surface holder to draw onto
		return wrapperHolder;
	}

	private SurfaceHolder wrapSurfaceView(SurfaceView surfaceView, SurfaceHolder surfaceHolder) {

		// is there any surface to draw on?
		if (surfaceHolder == null) {
			return null;
		}

		// do nothing if screenshots are forbidden
		if (!options.getVideoEnabled()) {
			return surfaceHolder;
		}

		// do nothing if there's no valid session
		if (!APP_STATE_PROVIDER.isSessionValid()) {
			return surfaceHolder;
		}

		OverlayDrawer wrapperHolder = new OverlayDrawer(surfaceHolder);
		// Keyed by the view's own holder, which is the key drawSurface() looks up.
		surfaceHolders.put(surfaceView.getHolder(), wrapperHolder);

		// that's our new surface holder to draw onto
		return wrapperHolder;
	}

	private SurfaceHolder wrapSurfaceChanged(SurfaceView surfaceView, SurfaceHolder surfaceHolder, int format, int width, int height) {

		// is there any surface to draw on?
		if (surfaceHolder == null) {
			return null;
		}

		// do nothing if screenshots are forbidden
		if (!options.getVideoEnabled()) {
			return surfaceHolder;
		}

		// do nothing if there's no valid session
		if (!APP_STATE_PROVIDER.isSessionValid()) {
			return surfaceHolder;
		}

		// do we know this holder already?
		OverlayDrawer wrapperHolder = (OverlayDrawer) surfaceHolders.get(surfaceHolder);
		// Looked up by the given holder but stored under the view's holder.
		if (wrapperHolder == null) {
			wrapperHolder = new OverlayDrawer(surfaceHolder);
			surfaceHolders.put(surfaceView.getHolder(), wrapperHolder);
		}

		// that's our new surface holder to draw onto
		return wrapperHolder;
	}

	private void drawSurface(SurfaceView surfaceView, Canvas canvas) {

		// is this our own surface holder?
		OverlayDrawer drawer = (OverlayDrawer) surfaceHolders.get(surfaceView.getHolder());
		// Surfaces that were never wrapped are left untouched.
		if (drawer != null) {
			drawer.drawTo(canvas);
		}
	}

	/**
	 * Cached pixel width of the screen.
	 */
	private int viewWidth = 0;

	/**
	 * Cached pixel height of the screen.
	 */
	private int viewHeight = 0;

	/**
	 * Cached memory buffer
	 */
	private IntBuffer pixelBuffer = null;

	private void onGlSizeChanged(GL10 gl, int width, int height) {

		// If allocation fails, the size falls back to 0×0. onGlDraw() then skips reading because
		// it requires both sides above zero.
		try {
			// update our cached width/height
			if ((viewWidth != width) || (viewHeight != height)) {
				viewWidth = width;
				viewHeight = height;
				pixels = new int[viewWidth * viewHeight];
				pixelBuffer = IntBuffer.wrap(pixels);
			}
		} catch (Throwable t) {

			viewWidth = 0;
			viewHeight = 0;
			pixels = null;
			pixelBuffer = null;
		}

	}

	/**
	 * Whether the current activity's layout contains only surfaces.
	 */
	private boolean isSurfaceOnlyScreen() {

		// get current activity
		Activity activity = getCurrentActivity();
		if (activity == null) {
			// No activity in front counts as not surface-only.
			return false;
		}

		// inspect layout
		View decorView = activity.getWindow().getDecorView();
		return onlyContainsSurfaces((ViewGroup) decorView.getRootView());
	}

	/**
	 * Returns true if all views recursively are either view groups containing surfaces, or surfaces in themselves.
	 */
	private boolean onlyContainsSurfaces(ViewGroup viewGroup) {

		// for each child, inspect layout
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			// Recursive. A group with no children counts as surface-only.
			View child = viewGroup.getChildAt(i);
			boolean childIsSurfaceOnly;

			// check child type
			if (child instanceof ViewGroup) {
				childIsSurfaceOnly = onlyContainsSurfaces((ViewGroup) child);
			} else {
				childIsSurfaceOnly = child instanceof SurfaceView;
			}

			if (!childIsSurfaceOnly) {
				return false;
			}
		}

		// we are all surfaces
		return true;
	}

	private int queryWidth(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
		// The one-element array is the output slot of eglQuerySurface.
		int[] buffer = new int[1];
		egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, buffer);
		return buffer[0];
	}

	private int queryHeight(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {
		int[] buffer = new int[1];
		egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, buffer);
		return buffer[0];
	}

	/**
	 * Reads the frame on buffer swap and hands it to the screenshot thread.
	 */
	private void onSwapBuffers(final EGL10 egl, final EGLDisplay display, final EGLSurface surface) {

		// (try) count all frames drawn
		frameCount++;

		try {

			// let's see if screenshots are allowed
			if (!options.getVideoEnabled()) {
				return;
			}

			// check network connection
			if (options.getVideoOnlyWifiEnabled() && !NetworkUtil.isConnected()) {
				// In wifi-only mode, losing the connection also reports the data network as
				// unavailable.
				onDataUnavailable();
				return;
			}


			if (!APP_STATE_PROVIDER.isSessionValid()) {
				return;
			}

			// time to take a screenshot?
			long elapsed = System.currentTimeMillis() - lastCaptureTime;
			if (elapsed < options.getScreenshotInterval()) {
				return;
			}

			// are we sending?
			if (sending || capturing) {
				return;
			}

			// flag as capturing
			capturing = true;

			// make calls to OpenGL in current context
			GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();

			// grab current OpenGL viewport size
			int width = queryWidth(egl, display, surface);
			int height = queryHeight(egl, display, surface);

			// update our cached width/height
			if ((viewWidth != width) || (viewHeight != height)) {
				// Here the buffer follows the queried surface size, for example 720×1280, which
				// gives 921,600 ints.
				viewWidth = width;
				viewHeight = height;
				pixels = new int[viewWidth * viewHeight];
				pixelBuffer = IntBuffer.wrap(pixels);
			}

			// copy pixels to buffer
			long readStartMs = System.currentTimeMillis();
			// capturing stays true until captureRunnable's finally block on the screenshot thread.
			// Frames are skipped until that thread is done with the pixels.
			gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			timings.readPixelsMs += System.currentTimeMillis() - readStartMs;

			// process it in another thread
			screenshotHandler.post(captureRunnable);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onEglSwapBuffers(EGL10 egl, EGLDisplay eglDisplay, EGLSurface eglSurface) {

		getInstance().onSwapBuffers(egl, eglDisplay, eglSurface);
	}

	private void storeRenderer(GLSurfaceView surfaceView, GLSurfaceView.Renderer renderer) {

		glRenderers.put(surfaceView, renderer);
	}

	public static GL10 onCoronaSurfaceDraw(Object surfaceView, GL10 gl) {

		return getInstance().onCoronaDraw(surfaceView, gl);
	}

	/**
	 * Corona's equivalent to onGlSurfaceDraw.
	 */
	private GL10 onCoronaDraw(Object surfaceView, GL10 gl) {

		// No renderer is known on this path. onGlDraw() does not use it.
		onGlDraw(null, gl);
		return gl;
	}

	/**
	 * Reads the pixels of the frame just drawn by a GLSurfaceView renderer.
	 */
	private GL10 onGlDraw(GLSurfaceView.Renderer renderer, GL10 gl) {

		// Nothing is read until onGlSizeChanged() has set a size.
		if (viewWidth > 0 && viewHeight > 0) {
			frameCount++;

			if (options != null && options.getVideoEnabled()) {
				if (options.getVideoOnlyWifiEnabled() && !NetworkUtil.isConnected()) {
					onDataUnavailable();
				} else if (APP_STATE_PROVIDER.isSessionValid() && System.currentTimeMillis() - lastCaptureTime >= options.getScreenshotInterval()) {
					try {
						if (sending || capturing) {
							return gl;
						}

						capturing = true;
						// glFinish() waits for the frame's draw commands, so the read sees the
						// finished frame.
						gl.glFinish();

						long readStartMs = System.currentTimeMillis();
						gl.glReadPixels(0, 0, viewWidth, viewHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
						timings.readPixelsMs += System.currentTimeMillis() - readStartMs;

						long pixelCopyStartMs = System.currentTimeMillis();
						BitmapUtils.swapChannels(pixels);
						timings.pixelCopyMs += System.currentTimeMillis() - pixelCopyStartMs;

						lastCaptureTime = System.currentTimeMillis();
					} catch (Exception e) {
						logError("Exception", e);
					} finally {
						capturing = false;
					}
				}
			}
		}

		return gl;
	}

	public static SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder, int format, int width, int height) {

		return getInstance().wrapSurfaceHolder(holder, format, width, height);
	}

	/**
	 * Creates a state event of the given type.
	 */
	private static Event createEvent(int eventType) {
		Map<String, Object> measurement = new HashMap<String, Object>(1);
		measurement.put("type", eventType);
		return new Event(16, measurement);
	}

	/**
	 * Opens the feedback screen on top of the current activity.
	 */
	private void startFeedbackActivity() {
		Activity activity = getCurrentActivity();
		if (activity != null) {
			// For example, 90,500 ms since the session start gives 90.5 seconds.
			float elapsedSeconds = (System.currentTimeMillis() - sessionStartTime) / 1000.0F;
			Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
			intent.putExtra(StringTable.EXTRA_SESSION_TOKEN, session.getLabel());
			intent.putExtra(StringTable.EXTRA_SESSION_TIME, elapsedSeconds);
			intent.putExtra(StringTable.EXTRA_SERVER_ENDPOINT, getSessionAsset().getServerEndpoint());
			activity.startActivity(intent);
		}
	}

	/**
	 * Starts recording from the microphone, trying sample rates from 11025 up to 44100 hz.
	 */
	private void startAudioRecording() {
		try {
			int bufferSize = 0;
			// The rates tried are 11025, 22050 and 44100 Hz. The next doubling, 88200, exceeds
			// 44100 and ends the loop.
			int sampleRate = 11025;
			InstrAudioRecord audioRecord;
			while (true) {
				if (sampleRate > 44100) {
					audioRecord = null;
					break;
				}

				// mono, 16 bit pcm
				bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				Log.d("TESTFAIRYSDK", "For mic, our buffer will be " + bufferSize + " bytes in size");
				audioRecord = new InstrAudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
					Log.d("TESTFAIRYSDK", "AudioRecord object allocated");
					break;
				}

				Log.d("TESTFAIRYSDK", "Could not initialize AudioRecord object at " + sampleRate + " hz");
				audioRecord.release();
				// Doubling keeps each attempt a multiple of 11025.
				sampleRate <<= 1;
			}

			if (audioRecord == null) {
				Log.e("TESTFAIRYSDK", "Could not initialize AudioRecord instance at any samplerate");
				return;
			}

			audioRecord.startRecording();
			// The period is 1000 divided by sampleRate×4/bufferSize. For example, 44100 Hz and
			// 3528 bytes gives 50, so a read every 20 ms.
			Timer audioTimer = new Timer();
			audioTimer.schedule(new AudioRecordTask(audioRecord, bufferSize, audioTimer), 0L, 1000 / (int) ((float) (sampleRate * 2 * 2) / bufferSize));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether a capture is in progress.
	 */
	private boolean capturing = false;

	/**
	 * Whether a screenshot is being encoded or sent.
	 */
	private boolean sending = false;

	/**
	 * Timestamp of the last capture.
	 */
	private long lastCaptureTime = 0;

	/**
	 * Timestamp when the last screenshot was finished with (sent, skipped or failed).
	 */
	private long lastCaptureFinishTime = 0;

	/**
	 * Keeps track of how much time each step takes.
	 */
	private static class TimingStats {

		/**
		 * Each field accumulates across captures until resetTimingStats() zeroes it.
		 */
		public long readPixelsMs;
		public long pixelCopyMs;
		public long captureMs;
		public long compressMs;
		public long sendMs;
	}

	/**
	 * Keeps track of how much each step in the screenshot capturing process takes.
	 */
	private TimingStats timings = new TimingStats();

	private Runnable captureRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				long pixelCopyStartMs = System.currentTimeMillis();

				BitmapUtils.swapChannels(pixels);
				timings.pixelCopyMs += System.currentTimeMillis() - pixelCopyStartMs;

				// build bitmap, flipped vertically
				Bitmap rawScreenshot = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
				// Starting at the last row with a negative stride flips the image. With width 4
				// and height 3, rows are read from offsets 8, 4 and 0.
				rawScreenshot.setPixels(pixels, viewWidth * (viewHeight - 1), -viewWidth, 0, 0, viewWidth, viewHeight);

				// encode and send it
				pendingBitmap = rawScreenshot;
				// Runs on the screenshot thread itself, not posted again.
				encodeRunnable.run();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				// clear the flag
				capturing = false;
				// Stamped even on failure, so the next attempt waits a full interval.
				lastCaptureTime = System.currentTimeMillis();
			}
		}
	};

	private ViewNode pendingViewNode = null;
	private Bitmap pendingBitmap = null;

	private List adInfos = null;

	/**
	 * Used to encode and distribute bitmap.
	 */
	private Runnable encodeRunnable = new Runnable() {

		// Reused for every frame. toByteArray() copies, so pendingUpload keeps its own bytes after
		// the stream is reset.
		private ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

		@Override
		public void run() {
			// make sure we have something to encode
			if (pendingBitmap == null) {

				// we're not sending
				sending = false;
			} else if (lastScreenshot != null && !lastScreenshot.isDifferent(pendingBitmap)) {

				// identical to the last screenshot, skip it
				pendingBitmap = null;
				pendingViewNode = null;

				// A skipped duplicate stamps the finish time just like a sent frame.
				sending = false;
				lastCaptureFinishTime = System.currentTimeMillis();

			} else {

				// keep track of this screenshot signature
				lastScreenshot = new BitmapSignature(pendingBitmap);

				// The signature is updated before sending, so even a frame whose upload fails
				// becomes the comparison base.
				encodeAndSend(getCurrentActivityName(), pendingBitmap, pendingViewNode);
			}
		}

		/**
		 * Converts a Bitmap instance to JPEG and sends it to our endpoint.
		 * Should run in non-UI thread.
		 *
		 * @param bitmap Bitmap to convert.
		 */
		private void encodeAndSend(String screenName, Bitmap bitmap, ViewNode viewNode) {

			// skip black images
			if (BitmapUtils.isBlack(bitmap)) {
				// A black frame is dropped without updating the signature set above.
				logVerbose(StringTable.BLACK_SCREENSHOT_MESSAGE);

				pendingBitmap = null;
				pendingViewNode = null;

				// set state to no sending
				sending = false;
				lastCaptureFinishTime = System.currentTimeMillis();

			} else {

				try {
					long captureStartTime = System.currentTimeMillis();
					// encode bitmap
					long compressStartTimeMs = System.currentTimeMillis();
					// The reset must come before compress(), or the previous JPEG would prefix
					// this one.
					jpegStream.reset();
					// Quality comes from the current options, so a server change applies to the
					// next frame.
					bitmap.compress(Bitmap.CompressFormat.JPEG, options.getJpegQuality(), jpegStream);
					timings.compressMs += System.currentTimeMillis() - compressStartTimeMs;

					// keep track of how many screenshots were sent
					screenshotSeq++;
					// The counter is incremented first, so the view-node event and the upload
					// carry the same number. The first screenshot gets 1.
					if (viewNode != null) {
						Map<String, Object> payload = new HashMap<String, Object>(2);
						payload.put("seq", screenshotSeq);
						payload.put("viewNode", viewNode);

						Event e = new Event(23, payload);
						eventQueue.addEvent(e);
					}

					// store in request map
					Map<String, String> requestParams = new HashMap<String, String>(8);
					requestParams.put("sessionToken", session.getLabel());
					requestParams.put("seq", String.valueOf(screenshotSeq));
					requestParams.put("timestamp", String.valueOf(captureStartTime));
					requestParams.put(StringTable.SCREEN_NAME_KEY, screenName);
					requestParams.put("type", String.valueOf(0));

					// Ad metadata is attached only when ad views were collected.
					if (adInfos != null && adInfos.size() > 0) {
						addAdInfo(adInfos, requestParams);
					}

					ApiClient client;
					ScreenshotUploadCallback callback;
					byte[] imageBytes;

					// send the screenshot
					callback = new ScreenshotUploadCallback(jpegStream.size());
					// The request is kept whole so resendScreenshot() can send it again after a
					// failed upload.
					imageBytes = jpegStream.toByteArray();
					pendingUpload = new RequestData(requestParams, imageBytes, callback);
					client = new ApiClient(session.getDescription());
					client.sendImage(requestParams, imageBytes, callback);

					logVerbose(StringTable.SCREENSHOT_SENT_LOG + screenName);
				} catch (Throwable t) {

					// restart screenshot taking in case of errors
					Log.e("TESTFAIRYSDK", StringTable.SCREENSHOT_SEND_FAILED);

					// Any failure drops this frame and clears the pending state, so capture can
					// start over.
					resetCaptureState();
				}
			}
		}

		/**
		 * Adds ad info of the first ad view to the request parameters.
		 */
		private void addAdInfo(List infos, Map<String, String> params) throws JSONException {

			// destination url
			String destinationUrl = null;
			// Only the first ad view is used, and within it only its first WebView.
			List<View> previousWebViews = ViewUtils.findViewsByClass(((ViewInfo) infos.get(0)).getView(), WebView.class);
			if ((previousWebViews != null) && (previousWebViews.size() > 0)) {
				WebView previousWebView = (WebView) previousWebViews.get(0);
				if (webViewUrls.containsKey(previousWebView)) {
					destinationUrl = (String) webViewUrls.get(previousWebView);
				}
			}

			// add extra ad info to screenshot meta data
			JSONObject extra = new JSONObject();
			JSONArray ads = new JSONArray();

			JSONObject ad = new JSONObject();
			ad.put("network", ((ViewInfo) infos.get(0)).getLabel());

			// rectangle
			JSONArray rect = new JSONArray();
			// The rectangle is sent as [left, top, right, bottom].
			rect.put(((ViewInfo) infos.get(0)).getBounds().left);
			rect.put(((ViewInfo) infos.get(0)).getBounds().top);
			rect.put(((ViewInfo) infos.get(0)).getBounds().right);
			rect.put(((ViewInfo) infos.get(0)).getBounds().bottom);
			ad.put("rect", rect);

			// destination url?
			if (destinationUrl != null) {
				ad.put("destinationUrl", destinationUrl);
			}

			ads.put(ad);
			extra.put("ads", ads);

			// store it encoded
			params.put("extra", Uri.encode(extra.toString()));
		}
	};

	private long lastCheckTime = 0;

	/**
	 * Resets timing stats.
	 */
	private class StatsResetTask extends TimerTask {

		@Override
		public void run() {
			onStatsReset();
			resetTimingStats();
		}
	}

	private StatsResetTask statsResetTask = new StatsResetTask();

	/**
	 * Keeps track of network traffic.
	 */
	private FrameHook frameStats = null;

	/**
	 * Set containing all secure view ids.
	 */
	private Set secureViewIds = new HashSet<Integer>(8);

	private void onStatsReset() {

	}

	private void resetTimingStats() {

		// All five counters are zeroed together, so the next stats period starts clean.
		timings.compressMs = 0;
		timings.captureMs = 0;
		timings.readPixelsMs = 0;
		timings.pixelCopyMs = 0;
		timings.sendMs = 0;
	}

	/**
	 * Optional correlation id.
	 */
	private String correlationId = null;

	/**
	 * Set to true once correlation id is sent to the server.
	 */
	private boolean correlationSent = false;

	/**
	 * Sends correlation id to the server.
	 */
	private void sendCorrelationId() {

		// Deferred until a session exists. The handshake calls this again after the session is
		// set.
		if ((correlationId == null) || correlationSent || (session == null)) {
			return;
		}

		// prevent sending more than once
		correlationSent = true;

		// update server
		try {
			// The flag is already set, so a failed request is never retried.
			JSONObject correlationData = new JSONObject();
			correlationData.put("correlationId", correlationId);

			ApiClient client = new ApiClient(endpoint);
			RequestParams params = new RequestParams();
			params.put("data", correlationData.toString());
			params.put("sessionToken", session.getLabel());
			client.sendMetrics(params, new ResponseHandler());

		} catch (JSONException e) {
		}
	}

	private void sendEndTime(String token) {
		// Sent to the asset endpoint, not the session's endpoint address.
		ApiClient client = new ApiClient(endpoint);
		RequestParams params = new RequestParams();
		params.put("sessionToken", token);
		params.put("endTime", String.valueOf(System.currentTimeMillis()));
		client.sendConfig(params, new ResponseHandler());
	}

	private String popPreviousSessionToken() {
		// Returns null when no token is stored. commit() writes synchronously, so the token is
		// gone before this session continues.
		String token = Bootstrap.getInstance().getSharedPreferences().getString("previousSessionToken", null);

		// clear preference
		SharedPreferences.Editor prefEditor = Bootstrap.getInstance().getSharedPreferences().edit();
		prefEditor.remove("previousSessionToken");
		prefEditor.commit();
		return token;
	}

	private void saveSessionToken(String sessionToken) {

		// remember this session's token
		SharedPreferences.Editor prefEditor = Bootstrap.getInstance().getSharedPreferences().edit();
		// Overwrites any stored token. Only the latest session is remembered.
		prefEditor.putString("previousSessionToken", sessionToken);
		prefEditor.commit();
	}

	/**
	 * Receives lines from the log reader.
	 */
	private LogSink logListener = new LogSink() {

		/**
		 * Occurs when a log line is detected and parsed.
		 */
		@Override
		public void onLogLine(String level, String tag, String text) {

			// never fail, ever
			try {

				// store this message if it contains a special secure view message
				if (tag.equals(SECURE_VIEW_ID_TAG)) {

					// Non-numeric text throws, and the line is dropped silently by the catch
					// below.
					Integer viewId = Integer.valueOf(text);
					secureViewIds.add(viewId);

				} else {

					// Correlation lines are still forwarded as ordinary log events below.
					if (tag.equals(CORRELATION_ID_TAG) || tag.equals(CORRELATION_TAG)) {

						// keep track of correlation id
						if (correlationId == null) {

							// The first value wins. Later ones are only logged.
							correlationId = text;
							sendCorrelationId();
						} else {
							logVerbose("Correlation id already sent, ignoring request");
						}

					}

					// ignore certain tags
					if (!tag.equals(IGNORED_TAG_DALVIK) && !tag.equals(IGNORED_TAG_LIBC) &&
							!tag.equals(IGNORED_TAG_MEMMALLOC) && !tag.equals(IGNORED_TAG_NATIVE_CRYPTO)) {

						// Only lines whose tags are not in the ignore list become events.
						Map<String, Object> data = new HashMap<String, Object>(4);
						data.put(LEVEL_KEY, level);
						data.put(TAG_KEY, tag);
						data.put(TEXT_KEY, text);
						Event event = new Event(1, data);

						eventQueue.addEvent(event);
					}
				}

			} catch (Exception | OutOfMemoryError e) {
			}
		}

		@Override
		public void onReaderStopped() {
			// Falls back once. The replacement is a LogcatProcessReader, so its own stop goes to
			// the else branch.
			if (logReader instanceof MainLogReader) {
				logVerbose("LogFileReader fail, start LogcatReader");

				// fall back to the logcat process
				logReader = new LogcatProcessReader(this);
				logReader.start();

			} else {

				// Queues a state event of type 3 and flushes it.
				eventQueue.addEvent(createEvent(3));
				eventQueue.flush();
			}

		}
	};

	/**
	 * Ends the session once it reaches the length limit.
	 */
	private SessionLimitTask sessionLimitTask = new SessionLimitTask();

	/**
	 * Battery state listener.
	 */
	private BatteryReceiver.Listener batteryListener = new BatteryReceiver.Listener() {

		/**
		 * Occurs when battery state changes.
		 */
		@Override
		public void onBatteryChanged(Map measurement) {

			// create an event for this measurement
			Event event = new Event(7, measurement);

			// add it to queue
			eventQueue.addEvent(event);
		}
	};

	/**
	 * Does nothing.
	 */
	public static void nop() {
	}

	/**
	 * End of the current session.
	 */
	private class SessionLimitTask extends TimerTask {

		@Override
		public void run() {

			// send an event notifying server
			logVerbose("Session is longer than limit of " + Math.floor(options.getSessionLengthCap()) + " seconds");
			// Same shape as the other state events: type 16 with a "type" field.
			Map<String, Object> data = new HashMap<String, Object>(2);
			data.put("type", 2);
			Event event = new Event(16, data);
			eventQueue.addEvent(event);

			// execute known stats hooks
			hookManager.run();
			// Hooks run one final time before stopping, and events are flushed before offline mode
			// so they still reach the server.
			hookManager.stop();

			// flush events
			eventQueue.flush();
			eventQueue.setOfflineMode(true);
		}
	}

	/**
	 * Upload callback for a screenshot.
	 */
	class ScreenshotUploadCallback extends ResponseHandler {

		private int size;

		/**
		 * The JPEG byte count, credited to network traffic on success.
		 */
		public ScreenshotUploadCallback(int size) {
			this.size = size;
		}

		@Override
		public void onFailure(Throwable t, String response) {
			super.onFailure(t, response);
			// A failure marks the data network down and keeps the request for a resend.
			logVerbose("Failed to send screenshot # " + screenshotSeq + ", Message: " + t.getMessage());
			onDataUnavailable();
			setWaitingForUpload();
		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			if (frameStats != null) {
				// Traffic is recorded only when the network hook was installed.
				frameStats.reportFrame(0, size);
			}
			onDataAvailable();
			resetCaptureState();
		}
	}

	/**
	 * Reads the microphone while the session is valid.
	 */
	private class AudioRecordTask extends TimerTask {

		private InstrAudioRecord recorder;
		private byte[] buffer;
		private boolean paused = false;
		private Timer timer;

		public AudioRecordTask(InstrAudioRecord recorder, int length, Timer timer) {

			this.recorder = recorder;
			buffer = new byte[length];
			this.timer = timer;

		}

		@Override
		public void run() {

			// this only listens during the session lifetime
			if (!APP_STATE_PROVIDER.isSessionValid()) {
				Log.v("TESTFAIRYSDK", "Session is no longer valid, stopping audio recording");
				recorder.stop();
				recorder.release();
				cancel();
				timer.cancel();
				return;
			}

			// pause while app is in the background
			if (inBackground && !paused) {
				paused = true;
				recorder.flushGracefully();
				return;
			}

			// resume when app back in foreground
			if (!inBackground && paused) {
				paused = false;
			} else if (paused) {
				return;
			}

			// One buffer is read per tick, only while in front.
			recorder.read(buffer, 0, buffer.length);
		}
	}

	/**
	 * Reports the frame count every second.
	 */
	private class FpsTask extends TimerTask {

		@Override
		public void run() {

			// Read and zeroed together, so each report covers roughly one second of frames.
			int fps = frameCount;
			frameCount = 0;

			try {

				// nothing drawn, nothing to report
				if (fps <= 0) {
					return;
				}

				Map<String, Object> data = new HashMap<String, Object>();
				data.put("fps", fps);
				data.put("drawCalls", glStats.drawCalls);
				data.put("triangles", glStats.triangles);

				Event e = new Event(11, data);
				eventQueue.addEvent(e);

				// Reset only after a report, so draw stats pair with the reported FPS.
				glStats.reset();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * GL draw stats.
	 */
	private DrawStats glStats = new DrawStats();

	/**
	 * Runnable used to send session start request.
	 */
	private class SessionStartRunnable implements Runnable {
		@Override
		public void run() {
			JSONObject deviceData = getDeviceData();

			// Dash-joined, for example testerId 7, appId 12, buildId 34 and secret s give
			// "7-12-34-s".
			String auth = testerId + "-" + appId + "-" + buildId + "-" + secret;

			RequestParams requestParams = new RequestParams();
			requestParams.put(StringTable.APP_TOKEN_KEY, auth);
			requestParams.put(StringTable.START_TIME_KEY, String.valueOf(sessionStartTime));
			requestParams.put(StringTable.DEVICE_INFO_KEY, deviceData.toString());
			requestParams.put(StringTable.INSTALLER_KEY, installerPackage);
			requestParams.put(StringTable.SDK_VERSION_KEY, "20160808-1d43db1");
			requestParams.put(StringTable.PLATFORM_KEY, String.valueOf(ApiClient.CODE_VERSION));
			// "on" or "off" reflects NetworkUtil.isConnected() at send time.
			requestParams.put("wifi", NetworkUtil.isConnected() ? "on" : "off");

			// send asynchronous request for a session token
			ApiClient client = new ApiClient(endpoint);
			// The response arrives in handshakeCallback. onFailure() there switches the queue to
			// offline mode.
			client.sendWithTimeout(requestParams, handshakeCallback);
		}
	}

	/**
	 * Contains all registered receivers and the context they're registered to.
	 */
	private WeakHashMap receiversByContext = new WeakHashMap();

	private List pendingLogs = Collections.synchronizedList(new ArrayList());

	private long lastTouchTime = 0;

	/**
	 * Used to retrieve location when available.
	 */
	private LocationManager locationManager;

	private WeakReference lastGlViewRef = null;

	private int[] pixels = null;
	private int screenshotSeq = 0;

	private void onLocation(Location location) {
		if (options != null && options.getGpsEnabled() && locationHook != null) {
			locationHook.onLocationUpdate(location);
		}
	}

	public void setMainActivity(String mainActivityName) {
		this.mainActivityName = mainActivityName;
	}

	protected long getSessionStartTime() {
		return sessionStartTime;
	}
}
