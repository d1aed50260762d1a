/*
 * Records key and touch input for activity windows by replacing each window's Window.Callback with
 * a tracker that forwards every call to the previous callback. install takes root views, finds
 * each one's Activity window and wraps it at most once, remembering wrapped windows in a static
 * WeakHashMap. For key and touch dispatch the tracker first builds a small map of event fields and
 * hands it to the EventManager as an Event, then returns whatever the original callback returns;
 * every other callback is passed straight through. The static paused flag, set by pause and
 * resume, silences recording for all trackers at once without unwrapping any window.
 */
package com.lanviza.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.Event;
import com.lanviza.events.EventManager;
import com.lanviza.options.RecordingOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A wrapper class for window.Callback that intercepts window events
 * <p/>
 * Can be used to track all click, touch, key events
 */
public class WindowEventTracker implements Window.Callback {

    /**
     * Static, so one pause stops recording in every installed tracker.
     */
    private static boolean paused = false;

    /**
     * The callback the window had before wrapping; every dispatch ends here.
     */
    private final Window.Callback delegate;

    private final EventManager eventSink;

    /**
     * Keys are windows and values only mark presence; weak keys let a window be collected once
     * nothing else holds it.
     */
    private final static WeakHashMap wrappedWindows = new WeakHashMap();

    private final RecordingOptions settings;

    /**
     * Values of the "t" field that tell touch records from key records.
     */
    private static final int TYPE_TOUCH = 0;
    private static final int TYPE_KEY = 1;

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    private void sendEvent(Map data) {
        if (!paused) {
            // While paused, data is dropped rather than queued, so nothing is replayed on resume.
            Event event = new Event(3, data);
            eventSink.addEvent(event);
        }
    }

    public static void install(View[] views, EventManager eventSink, RecordingOptions settings) {

        // views must not be null; getRootViews returns this type of array but can return null.
        for (View view:views) {
            Context ctx = view.getContext();

            // Views whose context is not an Activity are skipped.
            if (ctx instanceof Activity) {
                Activity activity = (Activity) ctx;
                Window wnd = activity.getWindow();

                // only install  one callback per window, to avoid messing things up
                if (!wrappedWindows.containsKey(wnd)) {

                    // The current callback is captured before it is replaced, so the previous
                    // handler keeps receiving every event.
                    WindowEventTracker tracker = new WindowEventTracker(
                            eventSink,
                            settings,
                            wnd.getCallback());

                    wrappedWindows.put(wnd, true);

                    wnd.setCallback(tracker);

                }
            }
        }
    }

    private WindowEventTracker(EventManager eventSink, RecordingOptions settings, Window.Callback delegate) {
        this.eventSink = eventSink;
        this.settings = settings;
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        try {
            // Records the key action and key code; any failure while recording is swallowed so the
            // delegate still gets the event.
            Map data = new HashMap(4);
            data.put("t", TYPE_KEY);
            data.put("act", keyEvent.getAction());
            data.put("kc", keyEvent.getKeyCode());

            sendEvent(data);
        } catch (Exception ex) {
        }

        return delegate.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return delegate.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {

        try {
            float rawX = motionEvent.getRawX();
            float rawY = motionEvent.getRawY();

            // Raw screen coordinates are scaled to screenshot size; rawX 720 with scale 0.5 gives
            // x 360, and the int cast drops any fraction.
            int x = (int)(rawX * settings.getScreenshotScale());
            int y = (int)(rawY * settings.getScreenshotScale());

            Map data = new HashMap(4);

            data.put("t", TYPE_TOUCH);
            // For multi-touch events getAction also carries the pointer index bits, so the value
            // can differ from the plain action constants.
            data.put("act", motionEvent.getAction());
            data.put("x", x);
            data.put("y", y);

            sendEvent(data);
        } catch (Exception e) {

        }

        // Recording happens before delegation and never changes the result, so the app keeps its
        // usual dispatch.
        return delegate.dispatchTouchEvent(motionEvent);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        return delegate.dispatchTrackballEvent(motionEvent);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return delegate.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        return delegate.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
        return delegate.onMenuItemSelected(featureId, menuItem);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        delegate.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public void onContentChanged() {
        delegate.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        // Below HONEYCOMB this returns null without calling the delegate; the two ActionMode
        // notifications below likewise skip it there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? delegate.onWindowStartingActionMode(callback) : null;
    }

    @Override
    public void onActionModeStarted(ActionMode actionMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) delegate.onActionModeStarted(actionMode);
    }

    @Override
    public void onActionModeFinished(ActionMode actionMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) delegate.onActionModeFinished(actionMode);
    }
}
