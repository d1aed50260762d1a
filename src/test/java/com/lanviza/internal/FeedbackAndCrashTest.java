package com.lanviza.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanviza.activities.ProvideFeedbackActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SdkServer;

import static com.norsatra.AppTestCase.await;
import static com.norsatra.AppTestCase.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackAndCrashTest extends BootstrapFixture {

    /** A shake asks for feedback; the feedback screen sends the text with the session. */
    @Test
    public void shakeLeadsToFeedbackScreenThatSendsTheText() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registering an accelerometer gives the shake listener a sensor to subscribe to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Activity activity = launch().get();
        await(() -> Bootstrap.getInstance().getSession() != null);

        for (int i = 0; i < 8; i++) {
            // Eight readings 50 ms apart, each at 20 on every axis: a magnitude of about 34.6
            // m/s², well above gravity.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{20, 20, 20}).setTimestamp(i * 50_000_000L).build());
        }
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the feedback screen has been started.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        ProvideFeedbackActivity screen = Robolectric.buildActivity(ProvideFeedbackActivity.class, opened).setup().get();
        // Position matters: the content's first child is the layout, child 1 of it is the text box
        // and child 2 is the send button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(1)).setText("The play button is hard to hit");
        layout.getChildAt(2).performClick();

        await(() -> !server.calls(SdkServer.FEEDBACK).isEmpty());
        SdkServer.Call feedback = server.calls(SdkServer.FEEDBACK).get(0);
        assertEquals("The play button is hard to hit", feedback.get("text"));
        // The feedback is tied to the session through its label.
        assertEquals(Bootstrap.getInstance().getSession().getLabel(), feedback.get("sessionToken"));
    }

    /** With a session a crash is saved, sent with it and then deleted; without one it is sent anonymously. */
    @Test
    public void crashIsSavedAndSentWithSessionOrAnonymously() throws Exception {
        // A no-op default handler keeps the test thread's exception from reaching the runner; the
        // SDK's handler passes crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        launch();
        await(() -> Bootstrap.getInstance().getSession() != null);
        crash("boom in a session");
        await(() -> !server.calls(SdkServer.CRASH).isEmpty());
        JSONObject data = new JSONObject(server.calls(SdkServer.CRASH).get(0).get("data"));
        assertTrue(data.getString("stackTrace").contains("boom in a session"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The stack trace file written for the crash is deleted once it has been sent.
        await(() -> files.list((dir, name) -> name.startsWith("lanviza-stacktrace")).length == 0);

        // A fresh server and cleared process state leave no session, so the next crash can only go
        // out anonymously.
        stopServer();
        startServer();
        // Installed again because the state was reset. initialize then runs without an activity,
        // so no session starts.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        Bootstrap.getInstance().initialize(RuntimeEnvironment.getApplication());
        crash("boom before any session");
        await(() -> !server.calls(SdkServer.ANONYMOUS_CRASH).isEmpty());
        assertTrue(server.calls(SdkServer.ANONYMOUS_CRASH).get(0).get("stackTrace").contains("boom before any session"));
    }

    /** A crash after the one the SDK handled still reaches the handler that was the default before. */
    @Test
    public void laterCrashReachesEarlierHandler() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Records what reaches the handler that was the default before the SDK started.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e.getMessage()));
        launch();
        await(() -> Bootstrap.getInstance().getSession() != null);
        // the SDK's handler as this start installed it, even if an earlier start's timer installs another over it
        Thread.UncaughtExceptionHandler sdk = (Thread.UncaughtExceptionHandler) field(field(Bootstrap.getInstance(), "crashHandler"), "handler");
        for (String message : Arrays.asList("first", "second")) {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException(message);
            });
            // Set on the thread itself, so the test does not depend on which handler is the
            // default at this point.
            thread.setUncaughtExceptionHandler(sdk);
            thread.start();
            thread.join();
        }
        // Both crashes arrive, in order: the handler still passes crashes on after the first one.
        assertEquals(Arrays.asList("first", "second"), seen);
    }

    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // join returns only after the thread's uncaught handler has run.
        thread.join();
    }
}
