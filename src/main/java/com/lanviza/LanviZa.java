package com.lanviza;

import android.content.Context;

/**
 * The SDK's entry point for an app token: begin starts a session through SessionController and
 * identify names the user of that session.
 */
public class LanviZa {

    /**
     * Decides which log lines are recorded as events.
     */
    public interface LogEventFilter {
        boolean accept(String level, String tag, String text);
    }

    private static SessionController controller;

    /**
     * Call on the main thread, once; later calls are ignored by the controller.
     */
    public static synchronized void begin(Context context, String appToken) {
        // The controller is made once and reused. Every call still reaches its begin method.
        if (controller == null) {
            controller = new SessionController();
        }
        controller.begin(context, appToken);
    }

    /**
     * The id reaches the server as user data once the session has started.
     */
    public static synchronized void identify(String correlationId) {
        // The id goes to SessionController even before begin has run. sendUserData is called only
        // once a controller exists.
        SessionController.identify(correlationId, null);
        if (controller != null) {
            controller.sendUserData();
        }
    }
}
