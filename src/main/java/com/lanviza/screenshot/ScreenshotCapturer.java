/*
 * Captures the screen on a timer, drops black or unchanged frames, and uploads the rest as JPEGs.
 * Each run tick checks its gates and the interval, then resends a failed upload or starts a
 * capture, through a GL reader on a unityPlayerClass view if one exists, else on the main thread.
 * Capture callbacks store their result in the pending fields and post captureRunnable to a
 * HandlerThread, which converts, compares, encodes and sends. The capturing flag blocks new tick
 * work until a frame is dropped, sending throws, or ScreenshotCallback answers, resetting state on
 * success and marking a resend on failure.
 */
package com.lanviza.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.Event;
import com.lanviza.FeedbackPayload;
import com.lanviza.StringTable;
import com.lanviza.session.ActivityProvider;
import com.lanviza.session.FeedbackTracker;
import com.lanviza.api.ApiClient;
import com.lanviza.api.NetworkUtil;
import com.lanviza.crash.GlobalCrashHandler;
import com.lanviza.http.ResponseHandler;
import com.lanviza.events.EventManager;
import com.lanviza.options.RecordingOptions;
import com.lanviza.util.BitmapSignature;
import com.lanviza.util.BitmapUtils;
import com.lanviza.util.ViewNode;
import com.lanviza.util.ViewUtils;
import com.lanviza.util.WindowEventTracker;
import com.lanviza.util.WindowViews;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotCapturer extends TimerTask {

	/**
	 * onFrameSent receives the JPEG byte count of each successful upload; onStop is called on an
	 * upload failure and on each tick that finds no connection while video-only-wifi is set.
	 */
	public interface ScreenshotListener {
		void onFrameSent(int frameSize);
		void onDelayChanged(long delayMillis);
		void onStop();
	}

	private final RecordingOptions options;
	private final IntervalAdjuster intervalTracker;
	private final FeedbackTracker sessionContext;
	private final ViewCapturer frameCapturer;
	private final long captureDelay = 150L;
	private final EventManager eventSender;

	private final ActivityProvider activityProvider;
	private final ScreenshotListener listener;
	private final Handler handler;

	private ApiClient uploader;
	/**
	 * The last request built, kept so a failed upload can be resent with the same bytes, extras
	 * and sequence number; only resetCaptureState clears it.
	 */
	private RequestData pendingUpload;

	private long lastCaptureTime;
	private boolean stopped = false;
	private boolean paused = false;
	private boolean capturing = false;
	/**
	 * Set when a frame is dropped or an upload ends, not when a capture starts; run waits a full
	 * interval from this time.
	 */
	private long lastCaptureAttempt = 0;
	private boolean resendPending = false;
	/**
	 * Incremented before each encode, so the first uploaded frame is seq 1; a resend reuses the
	 * stored extras and keeps its number.
	 */
	private int sequenceNumber = 0;

	private Bitmap pendingBitmap = null;
	private Frame pendingRawFrame = null;
	private ViewNode pendingViewNode = null;
	private List pendingViews = null;

	/**
	 * Signature of the last frame that passed the comparison; it is null until the first one, so
	 * the first frame is never dropped as unchanged.
	 */
	private BitmapSignature frameComparator = null;
	private Class unityPlayerClass = null;
	private static final int INITIAL_VALUE = 0;
	/**
	 * Static, so ids added through ignoreView or addIgnoredViewId apply to every instance; each
	 * main-thread capture receives the set as its secure view ids.
	 */
	private static final Set ignoredViewIds = new HashSet(8);
	public Runnable captureRunnable;

	public ScreenshotCapturer(EventManager eventSender, RecordingOptions options, FeedbackTracker sessionContext,
			ActivityProvider activityProvider, ScreenshotListener listener) {
		// The callback reads handler and intervalTracker when it is invoked, not when it is
		// created, so it can be built before this constructor assigns them.
		frameCapturer = new ViewCapturer(new CaptureCallback() {
			@Override
			public void onBitmapWithViews(Bitmap bitmap, ViewNode viewNode, List adViews) {
				pendingBitmap = bitmap;
				pendingViews = adViews;
				pendingViewNode = viewNode;
				handler.post(captureRunnable);
				sessionContext.getPayload().setScreenshot(bitmap);
			}

			@Override
			public void onBitmap(Bitmap bitmap, ViewNode viewNode) {
				onBitmapWithViews(bitmap, viewNode, null);
			}

			@Override
			public SurfaceHolder wrapHolder(SurfaceHolder existingHolder) {
				return null;
			}

			// GL path: the reader's capture time drives the interval, and clearing the bitmap and
			// views makes captureRunnable take the raw-frame branch with no view-tree event.
			@Override
			public void onFrameRead(Frame frame, long captureTimeMillis) {
				lastCaptureTime = captureTimeMillis;
				intervalTracker.adjust(lastCaptureTime);
				sessionContext.getPayload().setFrame(frame);
				pendingBitmap = null;
				pendingRawFrame = frame;
				pendingViews = null;
				pendingViewNode = null;
				handler.post(captureRunnable);
			}
		});
		this.captureRunnable = new Runnable() {
			// Reused for every frame and reset before each encode; toByteArray returns a copy, so
			// the bytes held in pendingUpload stay intact when the next frame is encoded.
			private ByteArrayOutputStream jpegBuffer = new ByteArrayOutputStream();
			private final WeakHashMap webViewUrls = new WeakHashMap(2);

			@Override
			public void run() {
				// A new raw frame takes precedence: pendingBitmap is built once from a flipped copy
				// of its pixels, and the frame, kept raw for the feedback payload, is then consumed.
				if (pendingRawFrame != null) {
					int[] flipped =
							BitmapUtils.flipVertically(pendingRawFrame.getPixels().clone(), pendingRawFrame.getWidth(),
									pendingRawFrame.getHeight());
					pendingBitmap = Bitmap.createBitmap(flipped, pendingRawFrame.getWidth(),
							pendingRawFrame.getHeight(), Bitmap.Config.ARGB_8888);
					pendingRawFrame = null;
				}
				if (pendingBitmap == null) {
					capturing = false;
					return;
				}
				// An unchanged image is dropped but counts as an attempt, so the next capture
				// waits a full interval.
				if (frameComparator != null && !frameComparator.isDifferent(pendingBitmap)) {
					pendingBitmap = null;
					pendingViewNode = null;
					capturing = false;
					lastCaptureAttempt = System.currentTimeMillis();
					return;
				}
				// Replaced before the black check below, so a black frame also becomes the base
				// for the next comparison.
				frameComparator = new BitmapSignature(pendingBitmap);
				String activityName = "NONE";
				if (sessionContext.getScreenName() != null) {
					activityName = sessionContext.getScreenName();
				}
				this.encodeAndUpload(activityName, pendingBitmap, pendingViewNode);
			}

			private void encodeAndUpload(String activityName, Bitmap pendingBitmap, ViewNode pendingViewNode) {
				// A black bitmap is dropped without upload, with the same state reset as an
				// unchanged one.
				if (BitmapUtils.isBlack(pendingBitmap)) {
					Log.d("TESTFAIRYSDK", StringTable.BLACK_SCREENSHOT_MESSAGE);
					ScreenshotCapturer.this.pendingBitmap = null;
					ScreenshotCapturer.this.pendingViewNode = null;
					ScreenshotCapturer.this.capturing = false;
					ScreenshotCapturer.this.lastCaptureAttempt = System.currentTimeMillis();
				} else {
					try {
						long timeNow = System.currentTimeMillis();
						this.jpegBuffer.reset();
						int quality = options.getJpegQuality();
						// Each dimension is multiplied by the scale and truncated: 0.5 on
						// 1080x1920 gives 540x960, and 1.0 keeps the size.
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(pendingBitmap,
								(int) (pendingBitmap.getWidth() * options.getScreenshotScale()),
								(int) (pendingBitmap.getHeight() * options.getScreenshotScale()), true);
						scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegBuffer);
						sequenceNumber++;
						Map eventExtras;
						// The view tree goes out as its own event with the same seq, held as an
						// Integer here while the upload extras use a String.
						if (pendingViewNode != null) {
							eventExtras = new HashMap(2);
							eventExtras.put("seq", sequenceNumber);
							eventExtras.put("viewNode", pendingViewNode);
							Event pendingViewNodeEvent = new Event(23, eventExtras);
							eventSender.addEvent(pendingViewNodeEvent);
						}
						eventExtras = new HashMap(8);
						eventExtras.put("sessionToken", sessionContext.getPayload().getLabel());
						eventExtras.put("seq", String.valueOf(sequenceNumber));
						eventExtras.put("timestamp", String.valueOf(timeNow));
						eventExtras.put(StringTable.ACTIVITY_NAME_KEY, activityName);
						eventExtras.put("type", String.valueOf(0));
						eventExtras.put("lastScreenshotTime", String.valueOf(lastCaptureTime));
						eventExtras.put("interval", String.valueOf(intervalTracker.getInterval()));
						if (pendingViews != null && pendingViews.size() > 0) {
							addAdExtras(pendingViews, eventExtras);
						}
						ScreenshotCallback screenshotCallback = new ScreenshotCallback(jpegBuffer.size());
						byte[] imageData = jpegBuffer.toByteArray();
						// Saved before sending, so a failure callback can resend the same request
						// on a later tick.
						pendingUpload = new RequestData(eventExtras, imageData, screenshotCallback);
						uploader.sendImage(eventExtras, imageData, screenshotCallback);
					} catch (Throwable exception) {
						Log.e("TESTFAIRYSDK", StringTable.SCREENSHOT_SEND_FAILED);
						resetCaptureState();
					}
				}
			}

			// Only the first ViewInfo is described: its label as "network", its bounds as [left,
			// top, right, bottom], and a destination URL when its first WebView has one recorded.
			// The JSON, shaped {"ads":[{"network":...,"rect":[...]}]}, is URI-encoded into the
			// "extra" field.
			private void addAdExtras(List pendingViews, Map extras) throws JSONException {
				String viewDestinationUrl = null;
				List webViews = ViewUtils.findViewsByClass(((ViewInfo) pendingViews.get(0)).getView(), WebView.class);
				if (webViews != null && webViews.size() > 0) {
					WebView webView = (WebView) webViews.get(0);
					if (webViewUrls.containsKey(webView)) {
						viewDestinationUrl = (String) webViewUrls.get(webView);
					}
				}

				JSONObject adJsonData = new JSONObject();
				JSONArray adsArray = new JSONArray();
				JSONObject adObject = new JSONObject();
				adObject.put("network", ((ViewInfo) pendingViews.get(0)).getLabel());
				JSONArray boundsArray = new JSONArray();
				boundsArray.put(((ViewInfo) pendingViews.get(0)).getBounds().left);
				boundsArray.put(((ViewInfo) pendingViews.get(0)).getBounds().top);
				boundsArray.put(((ViewInfo) pendingViews.get(0)).getBounds().right);
				boundsArray.put(((ViewInfo) pendingViews.get(0)).getBounds().bottom);
				adObject.put("rect", boundsArray);
				if (viewDestinationUrl != null) {
					adObject.put("destinationUrl", viewDestinationUrl);
				}

				adsArray.put(adObject);
				adJsonData.put("ads", adsArray);
				String encodedAdData = Uri.encode(adJsonData.toString());
				extras.put("extra", encodedAdData);
			}
		};
		// Looked up once per instance. If StringTable.UNITY_PLAYER_CLASS names no loadable class, unityPlayerClass
		// stays null and only the main-thread path is used.
		try {
			unityPlayerClass = Class.forName(StringTable.UNITY_PLAYER_CLASS);
			Log.d("TESTFAIRYSDK", "unityPlayerClass found was found.");
		} catch (ClassNotFoundException e) {
			this.unityPlayerClass = null;
		}

		this.eventSender = eventSender;
		this.options = options;
		this.sessionContext = sessionContext;
		this.activityProvider = activityProvider;
		this.listener = listener;
		// The interval option is read once here, so later changes to options do not reach this
		// IntervalAdjuster.
		this.intervalTracker = new IntervalAdjuster(options.getScreenshotInterval());
		this.setSessionInfo(sessionContext.getPayload());
		this.frameCapturer.setEditTextsOnly(options.getHideUserInput());
		HandlerThread thread = new HandlerThread("lanviza-screenshot-handler", 1);
		// The thread must be started before getLooper, which returns null for a thread that is not
		// alive; encoding and uploads then run on it rather than on the timer or main thread.
		thread.start();
		this.handler = new Handler(thread.getLooper());
	}

	public void setSessionInfo(FeedbackPayload payload) {
		if (payload != null) {
			this.uploader = new ApiClient(payload.getDescription());
		}

	}

	public static void ignoreView(View view) {
		addIgnoredViewId(Integer.valueOf(view.getId()));
	}

	public static void addIgnoredViewId(Integer ignoredViewId) {
		ignoredViewIds.add(ignoredViewId);
	}

	@Override
	public void run() {
		if (!this.stopped) {
			if (this.uploader == null) {
				Log.d("TESTFAIRYSDK", "restClient is not set!!");
			} else if (!this.paused) {
				// With video-only-wifi set, every tick on which NetworkUtil.isConnected() returns
				// false calls onStop and skips capture.
				if (this.options.getVideoOnlyWifiEnabled() && !NetworkUtil.isConnected()) {
					this.listener.onStop();
				} else if (!GlobalCrashHandler.isHandling() && this.sessionContext.isSessionValid() && !this.capturing) {
					// Example: with a 1000 ms interval and the last attempt at 5000 ms, a tick at
					// 5800 does nothing and one at 6000 proceeds.
					if (System.currentTimeMillis() - this.lastCaptureAttempt >= this.intervalTracker.getInterval()) {
						if (this.resendPending && this.pendingUpload != null) {
							this.capturing = true;
							this.resendUpload(this.pendingUpload);
						} else {
							View[] rootViews = WindowViews.getRootViews();
							if (rootViews == null || rootViews.length == 0) {
								return;
							}

							final View rootView = this.pickRootView(rootViews);
							final List otherViews = this.collectOtherViews(rootView, rootViews);
							WindowEventTracker.install(rootViews, this.eventSender, this.options);
							// Set before the capture starts, so later ticks skip until the frame
							// is dropped, sending fails, or its upload completes.
							this.capturing = true;
							if (!this.captureUnityPlayer(rootView)) {
								this.captureOnMainThread(rootView, otherViews, ignoredViewIds);
							}

						}
					}
				}
			}
		}
	}

	private List collectOtherViews(View mainView, View[] allViews) {
		ArrayList otherViews = new ArrayList();
		for (View view : allViews) {
			if (!mainView.equals(view) && view.isShown()) {
				otherViews.add(view);
			}
		}

		return otherViews;
	}

	/**
	 * Prefers the current activity's decor view when it is shown; otherwise falls back to the
	 * first root view.
	 */
	private View pickRootView(View[] availableViews) {
		Activity currentActivity = this.activityProvider.getActivity();
		View rootView;
		if (currentActivity != null) {
			rootView = currentActivity.getWindow().getDecorView();
			if (rootView.isShown()) {
				return rootView;
			}
		}

		rootView = availableViews[0];
		return rootView;
	}

	/**
	 * Returns true once a unityPlayerClass view is found and the GL reader is attached. The frame
	 * then arrives through onFrameRead.
	 */
	private boolean captureUnityPlayer(View rootView) {
		boolean captured;
		if (this.unityPlayerClass == null) {
			captured = false;
		} else {
			List unityPlayerViews = ViewUtils.findViewsByClass(rootView, this.unityPlayerClass);
			if (!unityPlayerViews.isEmpty()) {
				View unityView = (View) unityPlayerViews.get(0);
				this.frameCapturer.attachGlReader(unityView);
				captured = true;
			} else {
				captured = false;
			}
		}

		return captured;
	}

	/**
	 * Views are drawn on the main thread; the measured duration of the capture call, not a
	 * timestamp, becomes lastCaptureTime and feeds the interval adjuster.
	 */
	private void captureOnMainThread(final View mainView, final List otherViews, final Set secureViewIds) {
		(new Handler(Looper.getMainLooper())).post(new Runnable() {
			@Override
			public void run() {
				long timeNow = System.currentTimeMillis();
				frameCapturer.capture(mainView, secureViewIds, otherViews);
				ScreenshotCapturer.this.lastCaptureTime = System.currentTimeMillis() - timeNow;
				intervalTracker.adjust(lastCaptureTime);
			}
		});
	}

	private void resendUpload(RequestData request) {
		try {
			Log.d("TESTFAIRYSDK", "Resending previous screenshot");
			// capturing is already true from run; if sending throws, the saved request is dropped
			// instead of being retried again.
			this.uploader.sendImage(request.params, request.body, request.callback);
		} catch (Throwable exception) {
			Log.e("TESTFAIRYSDK", StringTable.SCREENSHOT_SEND_FAILED);
			this.resetCaptureState();
		}

	}

	/**
	 * Keeps pendingUpload so the next due tick resends it, and clears capturing so run can reach
	 * that resend.
	 */
	private void markResendPending() {
		this.resendPending = true;
		this.capturing = false;
		this.lastCaptureAttempt = System.currentTimeMillis();
	}

	/**
	 * Drops the saved request and bitmap; the next due tick starts a fresh capture.
	 */
	private void resetCaptureState() {
		this.resendPending = false;
		this.pendingUpload = null;
		this.pendingBitmap = null;
		this.capturing = false;
		this.lastCaptureAttempt = System.currentTimeMillis();
	}

	/**
	 * Only stops new ticks from starting work; a capture or upload already in flight still
	 * finishes.
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Bypasses run's gates and the capturing flag; the bitmap goes through the same compare, black
	 * check and upload path on the handler thread.
	 */
	public void submitFrame(Bitmap bitmap) {
		this.pendingBitmap = bitmap;
		this.handler.post(this.captureRunnable);
	}

	private class ScreenshotCallback extends ResponseHandler {
		private int frameSize;

		public ScreenshotCallback(int frameSize) {
			this.frameSize = frameSize;
		}

		@Override
		public void onFailure(Throwable failure, String message) {
			super.onFailure(failure, message);
			Log.d("TESTFAIRYSDK",
					"Failed to send screenshot # " + sequenceNumber + ", Message: " + failure.getMessage());
			listener.onStop();
			markResendPending();
		}

		@Override
		public void onSuccess(String response) {
			super.onSuccess(response);
			listener.onFrameSent(frameSize);
			ScreenshotCapturer.this.resetCaptureState();
		}
	}
}
