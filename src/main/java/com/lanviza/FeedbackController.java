/*
 * Turns a device shake into a feedback prompt and routes the user's answer. The constructor
 * creates a ShakeDetector and keeps the tracker only when an Activity exists and
 * ProvideFeedbackActivity is declared in the manifest. register attaches that detector to the
 * accelerometer, and each shake or triggerShake call runs showDialog, which starts a feedback
 * entry through SessionService and then shows a Yes/No dialog. Yes opens ProvideFeedbackActivity
 * with the entry id, or an ACTION_VIEW intent when FeedbackOptions supplies a URL; No or cancel
 * cancels the entry. The dialog and feedbackId fields carry state between these callbacks: a live
 * dialog blocks new prompts, and a kept feedbackId is reused when the dialog is shown again.
 */
package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Log;

import com.lanviza.session.ActivityProvider;
import com.lanviza.session.FeedbackTracker;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.api.ApiClient;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.PackageUtils;

import java.util.HashMap;

public class FeedbackController {

	/**
	 * showDialog stops once shownCount reaches this value; hideDialog gives one show back, so a
	 * prompt that is hidden and then refreshed counts only once.
	 */
	private static final int MAX_DIALOG_SHOWS = 3;

	/**
	 * Held for the whole of showDialog, so the checks, the startFeedback call and the dialog
	 * creation run as one step when two shakes race.
	 */
	private Object lock = new Object();

	private int shownCount = 0;

	// can be null (not registered)
	private ShakeDetector shakeDetector;

	/**
	 * Set only when a new entry starts, so a dialog shown again for the same feedbackId hands the
	 * original elapsed time to the Yes handler.
	 */
	private float elapsedSeconds;

	/**
	 * Non-null while a prompt exists, and showDialog refuses to build a second one. hideDialog
	 * dismisses the dialog without clearing this field, which is what lets refreshDialog show it
	 * again.
	 */
	private AlertDialog dialog;

	private FeedbackTracker feedbackTracker;

	private ActivityProvider sessionContext;

	/**
	 * Null means no pending entry. No, cancel and openProvideFeedback each clear it, so the next
	 * prompt starts a new entry.
	 */
	private Integer feedbackId;

	private FeedbackOptions feedbackOptions;

	private ShakeDetector.OnShakeListener shakeListener = new ShakeDetector.OnShakeListener() {
		@Override
		public void onShake() {
			showDialog();
		}
	};

	private DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogUtils.dismissSafely(FeedbackController.this.dialog);
			FeedbackController.this.dialog = null;

			SessionService.getInstance().cancelFeedback(feedbackId);
			feedbackId = null;
		}
	};

	/**
	 * There is no dismiss call here because a cancel has already closed the dialog; only the
	 * shared state is reset and the entry cancelled.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			FeedbackController.this.dialog = null;

			SessionService.getInstance().cancelFeedback(feedbackId);
			feedbackId = null;
		}
	};

	/**
	 * The manifest check uses whichever Activity the provider returns at construction time; a
	 * later Activity does not re-run it.
	 */
	public FeedbackController(ActivityProvider sessionContext, FeedbackTracker feedbackTracker) {
		this.sessionContext = sessionContext;

		// Check if ProvideFeedbackActivity was installed
		if (sessionContext.getActivity() == null) {
			Log.w("TESTFAIRYSDK", "ProvideFeedbackActivity is not installed, Activity is missing");
		} else if (!PackageUtils.hasActivityFor(sessionContext.getActivity(), ProvideFeedbackActivity.class)) {
			Log.w("TESTFAIRYSDK", "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
		} else {
			shakeDetector = new ShakeDetector();
			shakeDetector.setListener(shakeListener);

			this.feedbackTracker = feedbackTracker;
		}
	}

	private void showDialog() {
		synchronized (lock) {
			if (shownCount >= MAX_DIALOG_SHOWS) {
				return;
			}

			final Activity activity = sessionContext.getActivity();
			if (activity == null) {
				Log.w("TESTFAIRYSDK", "onShake failed, can't find Activity");
				return;
			}

			// No tracker when the constructor found no feedback activity: no prompt then.
			if (feedbackTracker == null || feedbackTracker.getPayload() == null) {
				return;
			}

			if (dialog != null) {
				return;
			}

			if (ProvideFeedbackActivity.isActive) {
				return;
			}

			// A reshown dialog keeps its feedbackId, so startFeedback runs only once per entry.
			// Example: a start time of 1000 ms and a current time of 13500 ms give (13500 - 1000)
			// / 1000.0f = 12.5 seconds.
			if (feedbackId == null) {
				elapsedSeconds = (System.currentTimeMillis() - feedbackTracker.getStartTimeMillis()) / 1000.0f;

				// Sized for the six entries put below. Their values are a String, a Float, a
				// FeedbackOptions that may be null, an ApiClient, the screen name, and a Bitmap
				// that is null when the payload has neither a frame nor a screenshot.
				HashMap<String, Object> params = new HashMap<String, Object>(7);

				params.put(StringTable.LABEL_KEY, feedbackTracker.getPayload().getLabel());
				params.put(StringTable.ELAPSED_KEY, elapsedSeconds);
				params.put(StringTable.FEEDBACK_OPTIONS_KEY, feedbackOptions);
				params.put(StringTable.API_CLIENT_KEY, new ApiClient(feedbackTracker.getSessionConfig().getAppToken()));
				params.put(StringTable.SCREEN_NAME_KEY, feedbackTracker.getScreenName());
				params.put(StringTable.SCREENSHOT_KEY, feedbackTracker.getPayload().createBitmap());

				feedbackId = SessionService.getInstance().startFeedback(params);
			}

			// Counts every show, including the ones that reuse an existing feedbackId.
			++shownCount;

			Log.d("TESTFAIRYSDK", StringTable.FEEDBACK_LOG_MESSAGE);

			AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(activity);
			builder.setTitle(StringTable.DIALOG_TITLE);
			// A dialog that is not cancelable ignores the back key and outside taps, so the user
			// has to pick Yes or No.
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_info);

			builder.setOnCancelListener(cancelListener);
			// The Yes listener copies feedbackId and elapsedSeconds when it is built, so later
			// changes to those fields don't alter what this dialog passes on.
			builder.setPositiveButton("Yes", new FeedbackClickListener(feedbackId, elapsedSeconds));
			builder.setNegativeButton("No", noListener);

			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Yes handler: it clears the shared dialog field before opening feedback, so a later shake can
	 * prompt again.
	 */
	private class FeedbackClickListener implements DialogInterface.OnClickListener {

		private final int feedbackId;
		private final float elapsed;

		public FeedbackClickListener(int feedbackId, float elapsed) {
			this.feedbackId = feedbackId;
			this.elapsed = elapsed;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			DialogUtils.dismissSafely(FeedbackController.this.dialog);
			FeedbackController.this.dialog = null;

			openProvideFeedback(feedbackId, elapsed);
		}
	}

	/**
	 * Takes the same path as a detected shake, so it works without a registered ShakeDetector but
	 * still has to pass the checks in showDialog.
	 */
	public void triggerShake() {
		shakeListener.onShake();
	}

	/**
	 * Dismissing does not fire the cancel listener, so feedbackId and the dialog field both
	 * survive. Lowering shownCount means a later refreshDialog does not use up an extra show.
	 * Example: a count of 1 drops to 0 on hide and returns to 1 on refresh.
	 */
	public void hideDialog() {
		if (dialog != null) {
			shownCount--;
			DialogUtils.dismissSafely(dialog);
		}
	}

	/**
	 * Clearing the field first gets past showDialog's live-dialog check, and the kept feedbackId
	 * means no new entry starts. Does nothing when no prompt exists.
	 */
	public void refreshDialog() {
		if (dialog != null) {
			dialog = null;
			showDialog();
		}
	}

	/**
	 * The parameter feedbackId shadows the field. The field is cleared at the end so the next
	 * prompt starts a new entry.
	 */
	private void openProvideFeedback(int feedbackId, float elapsedSeconds) {
		Activity activity = sessionContext.getActivity();
		if (activity == null) {
			Log.w("TESTFAIRYSDK", "openProvideFeedback failed, can't find Activity");
			return;
		}

		Intent i;

		// Without a feedback URL, the entry id goes to ProvideFeedbackActivity. With a URL, the
		// session data travels as query parameters and the id is not passed.
		if (feedbackOptions == null || feedbackOptions.getFeedbackUrl() == null) {
			i = new Intent(activity, ProvideFeedbackActivity.class);
			i.putExtra(StringTable.FEEDBACK_ID_EXTRA, feedbackId);
		} else {
			// need to build uri to external server
			Uri uri = buildFeedbackUri(activity, feedbackOptions.getFeedbackUrl(), elapsedSeconds);
			i = new Intent(Intent.ACTION_VIEW, uri);
		}

		activity.startActivity(i);
		this.feedbackId = null;
	}

	private Uri buildFeedbackUri(Context context, String uri, float elapsedTimeInSeconds) {
		// Passed as is: appendQueryParameter encodes it.
		String sessionUrl = feedbackTracker.getSessionUrl();

		// buildUpon keeps the path and any query the URL already has, and the parameters below are
		// appended after it in this order; for example, an existing a=1 becomes
		// a=1&sessionUrl=...&timestamp=12.5&...
		Uri.Builder builder = Uri.parse(uri).buildUpon();

		appendQueryParam(builder, "sessionUrl", sessionUrl);
		appendQueryParam(builder, "timestamp", String.valueOf(elapsedTimeInSeconds));
		appendQueryParam(builder, "correlationId", feedbackTracker.getCorrelationId());
		appendQueryParam(builder, "email", feedbackTracker.getEmail());
		appendQueryParam(builder, "platform", "android");
		appendQueryParam(builder, "packageName", PackageUtils.getPackageName(context));
		appendQueryParam(builder, "versionName", PackageUtils.getVersionName(context));
		appendQueryParam(builder, "versionCode", String.valueOf(PackageUtils.getVersionCode(context)));
		appendQueryParam(builder, "screenName", feedbackTracker.getScreenName());

		return builder.build();
	}

	private Uri.Builder appendQueryParam(Uri.Builder builder, String key, String value) {
		// Null values are left out rather than sent as the text null.
		if (value != null) builder.appendQueryParameter(key, value);

		return builder;
	}

	public void register(SensorManager sensorManager) {
		sensorManager.registerListener(shakeDetector,
		 sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
		 SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Read at two points: when showDialog starts an entry and when Yes is pressed. So options
	 * changed in between decide where Yes leads, but not what was already sent to startFeedback.
	 */
	public void setFeedbackOptions(FeedbackOptions options) {
		feedbackOptions = options;
	}
}
