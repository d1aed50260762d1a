package com.lanviza.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the resumed activity. The listener hears onForeground when the app comes to the front
 * and onBackground when its last activity stops.
 */
public class ActivityProvider implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBackground();

        void onForeground();

        void onActivityPaused(Activity activity);

        void onActivityResumed(Activity activity);

        void onSessionNameChanged(String name);
    }

    private final Listener listener;
    private WeakReference<Activity> current;
    /**
     * Starts true so that the first resume reports onForeground.
     */
    private boolean away = true;

    /**
     * An Activity context seeds the current activity but does not report onForeground; that waits
     * for the first resume.
     */
    public ActivityProvider(Context context, Listener listener) {
        this.listener = listener;
        if (context instanceof Activity) {
            current = new WeakReference<>((Activity) context);
        }
    }

    public Activity getActivity() {
        // Null between a pause and the next resume, or once the activity has been collected.
        return current == null ? null : current.get();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The listener hears the session name first, then onForeground if the app was away, then
        // the resume itself.
        current = new WeakReference<>(activity);
        listener.onSessionNameChanged(activity.getClass().getName());
        if (away) {
            away = false;
            listener.onForeground();
        }
        listener.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on pause so onActivityStopped can tell whether another activity resumed in
        // between.
        current = null;
        listener.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // the next activity resumes before this one stops, so null means none is in front
        if (current == null && !away) {
            away = true;
            listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
