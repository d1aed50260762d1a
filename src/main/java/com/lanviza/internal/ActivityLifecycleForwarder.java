/*
 * Passes four Application activity callbacks (created, resumed, paused and stopped) on to the
 * static Bootstrap methods, along with the activity. The started, save-state and destroyed
 * callbacks do nothing. None of these methods runs until the object is registered with an
 * Application.
 */
package com.lanviza.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleForwarder implements Application.ActivityLifecycleCallbacks {
    public ActivityLifecycleForwarder() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Bootstrap.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Bootstrap.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Bootstrap.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Bootstrap.onActivityStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
