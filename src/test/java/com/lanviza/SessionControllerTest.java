package com.lanviza;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.crash.GlobalCrashHandler;
import com.norsatra.AppTestCase;
import com.norsatra.R;
import com.norsatra.activity.LoginActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

import standin.SdkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What LanviZa.begin and identify do, each run from the app's start (the Application the
 * manifest names) against a local SDK server. Every start is a new process to the SDK: its
 * statics are cleared first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionControllerTest extends AppTestCase {

    @Rule
    public TestName test = new TestName();

    @Override
    protected void beforeStart() throws Exception {
        switch (test.getMethodName()) {
            case "optionsSetWhatIsRecorded": sdk.options = "battery"; break;
            case "startWithoutOptionsStillRecords": sdk.options = null; break;
            case "screenshotsWhileInFront": sdk.options = "video"; break;
            case "crashIsReported": sdk.tokens.add("another-app"); break;
            case "newVersionPrompt": sdk.newVersion = "2.0"; sdk.versionCode = 5; sdk.appName = "BollywoodTone";
                sdk.upgradeUrl = "http://127.0.0.1:1/app.apk"; break;
            case "buildInfoAndPreviousSessionClose": sdk.requestBuildInfo = true; break;
            case "buildInfoWithoutPermissions": sdk.requestBuildInfo = true; break;
        }
    }

    @Test
    public void optionsSetWhatIsRecorded() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> !sdk.calls(SdkServer.EVENTS).isEmpty());
        SdkServer.Call start = sdk.calls(SdkServer.SESSION_START).get(0);
        assertEquals("YOUR_LANVIZA_APP_TOKEN", start.get("token"));
        assertTrue(new JSONObject(start.get("deviceData")).has("deviceModel"));
        battery();
        login.pause().stop();
        await(() -> !sdk.events(7).isEmpty());
        assertTrue(sdk.events(2).isEmpty() && sdk.events(10).isEmpty() && sdk.calls(SdkServer.SCREENSHOT).isEmpty());
    }

    /** A session start that hands out no options still installs the hooks that always run. */
    @Test
    public void startWithoutOptionsStillRecords() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> !sdk.sessions().isEmpty() && recorded(8));
    }

    @Test
    public void identifySendsStoredMobileNumber() throws Exception {
        logIn("9000000002", "secret");
        newProcess();
        app.onCreate();
        await(() -> !sdk.calls(SdkServer.USER_DATA).isEmpty());
        assertEquals("9000000002", new JSONObject(sdk.calls(SdkServer.USER_DATA).get(0).get("data")).get("correlationId"));
    }

    /** Battery, hook samples, screen names and states reach the server; a batch it missed waits in a file. */
    @Test
    public void eventsReachServerAndWaitInFilesWhileItIsDown() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> !sdk.calls(SdkServer.EVENTS).isEmpty());
        battery();
        await(() -> recorded(7, 2, 10, 8));
        int port = Integer.parseInt(SessionController.serverUrl.replaceAll(".*:(\\d+)/.*", "$1"));
        sdk.stop();
        login.pause().stop();
        await(() -> eventFiles().length > 0);
        sdk.start(port);
        await(() -> eventFiles().length == 0 && IntStream.of(7, 2, 10, 8).noneMatch(type -> sdk.events(type).isEmpty()));
        assertTrue(sdk.events(18).toString().contains(LoginActivity.class.getName()));
        assertTrue(sdk.events(16).toString().contains("{\"type\":5}") && sdk.events(16).toString().contains("{\"type\":4}"));
    }

    /** Whether the server has events of these types or this start's controller holds them to send. */
    private boolean recorded(int... types) {
        List<?> queued = new ArrayList<>((List<?>) field(field(field(LanviZa.class, "controller"), "eventManager"), "memoryEvents"));
        return IntStream.of(types).allMatch(t -> !sdk.events(t).isEmpty() || queued.stream().anyMatch(e -> (int) field(e, "type") == t));
    }

    @Test
    public void screenshotsWhileInFront() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> sdk.calls(SdkServer.SCREENSHOT).size() == 1);
        assertEquals(LoginActivity.class.getName(), sdk.calls(SdkServer.SCREENSHOT).get(0).get("activityName"));
        login.pause().stop();
        ((EditText) login.get().findViewById(R.id.etMobileNo)).setText("9000000003");
        idle(3000);
        assertEquals(1, sdk.calls(SdkServer.SCREENSHOT).size());
        login.start().resume();
        await(() -> sdk.calls(SdkServer.SCREENSHOT).size() == 2);
    }

    /** Without a session the anonymous report; with one a saved report, sent at the next start when the server missed it. */
    @Test
    public void crashIsReported() throws Exception {
        await(() -> !sdk.calls(SdkServer.SESSION_START).isEmpty());
        crash();
        await(() -> !sdk.calls(SdkServer.ANONYMOUS_CRASH).isEmpty());
        assertTrue(sdk.calls(SdkServer.ANONYMOUS_CRASH).get(0).get("stackTrace").contains("boom"));

        sdk.tokens.clear();
        newProcess();
        app.onCreate();
        await(() -> !sdk.calls(SdkServer.EVENTS).isEmpty());
        int port = Integer.parseInt(SessionController.serverUrl.replaceAll(".*:(\\d+)/.*", "$1"));
        sdk.stop();
        crash();
        idle(1000);
        assertEquals(1, stackTraceFiles().length);
        sdk.start(port);
        newProcess();
        app.onCreate();
        await(() -> sdk.calls(SdkServer.CRASH).size() == 1 && stackTraceFiles().length == 0);
        assertTrue(sdk.calls(SdkServer.CRASH).get(0).get("data").contains("boom"));
    }

    /** A crash report the server took is deleted, so the next start does not send it again. */
    @Test
    public void crashTakenIsNotSentAgain() throws Exception {
        await(() -> !sdk.calls(SdkServer.EVENTS).isEmpty());
        crash();
        await(() -> sdk.calls(SdkServer.CRASH).size() == 1 && stackTraceFiles().length == 0);
    }

    /** A crash after the one the SDK handled still reaches the handler that was the default before begin. */
    @Test
    public void laterCrashReachesEarlierHandler() throws Exception {
        await(() -> !sdk.calls(SdkServer.EVENTS).isEmpty());
        // the handler's slots as a new process has them, with the platform's handler as the default
        setStatic(GlobalCrashHandler.class, "defaultHandler", null);
        setStatic(GlobalCrashHandler.class, "previousHandler", null);
        List<String> seen = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e.getMessage()));
        crash();
        crash();
        assertEquals(Arrays.asList("boom", "boom"), seen);
    }

    @Test
    public void shakeOffersFeedback() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> !sdk.calls(SdkServer.EVENTS).isEmpty());
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{15, 15, 15}).setTimestamp(i * 100_000_000L).build());
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(login).getNextStartedActivity();
        ProvideFeedbackActivity feedback = Robolectric.buildActivity(ProvideFeedbackActivity.class, open).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("the ringtone list is empty");
        form.getChildAt(2).performClick();
        await(() -> !sdk.calls(SdkServer.FEEDBACK).isEmpty());
        assertEquals("the ringtone list is empty", sdk.calls(SdkServer.FEEDBACK).get(0).get("text"));
    }

    /** A session that started before any screen was shown offers no feedback: a later trigger shows no prompt. */
    @Test
    public void feedbackTriggeredWithoutFeedbackSetupShowsNoPrompt() throws Exception {
        await(() -> field(field(LanviZa.class, "controller"), "feedbackController") != null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        ((SessionController) field(LanviZa.class, "controller")).refreshFeedback();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** "Yes" opens the update screen; at the next start "No" starts the session without the update. */
    @Test
    public void newVersionPrompt() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(login).getNextStartedActivity();
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(sdk.upgradeUrl, update.getStringExtra("upgradeUrl"));
        assertTrue(sdk.sessions().isEmpty());

        ShadowAlertDialog.reset();
        newProcess();
        app.onCreate();
        Robolectric.buildActivity(LoginActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> sdk.sessions().size() == 1);
    }

    /** Build info goes with the app's icon, a bitmap or (at the next start) an adaptive one. */
    @Test
    public void buildInfoAndPreviousSessionClose() throws Exception {
        await(() -> !sdk.calls(SdkServer.BUILD_INFO).isEmpty());
        assertTrue(sdk.calls(SdkServer.BUILD_INFO).get(0).get("activities").contains(LoginActivity.class.getName()));
        String first = sdk.sessions().keySet().iterator().next();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.icon =
                android.R.drawable.sym_def_app_icon;
        newProcess();
        app.onCreate();
        await(() -> !sdk.calls(SdkServer.CLOSE).isEmpty() && sdk.calls(SdkServer.BUILD_INFO).size() == 2);
        assertEquals(first, sdk.calls(SdkServer.CLOSE).get(0).get("sessionToken"));
        assertTrue(sdk.calls(SdkServer.BUILD_INFO).stream().allMatch(c -> c.files.containsKey("icon")));
    }

    /** An app whose manifest asks for no permission still sends its build info. */
    @Test
    public void buildInfoWithoutPermissions() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = null;
        await(() -> !sdk.calls(SdkServer.BUILD_INFO).isEmpty());
        assertEquals("[]", sdk.calls(SdkServer.BUILD_INFO).get(0).get("permissions"));
    }

    /** An uncaught exception on a thread of the app, with this start's controller as the handler's listener. */
    private static void crash() throws Exception {
        // a controller re-installs its handler 5 s after its start (ReportTask): take it back for this one
        GlobalCrashHandler.install((SessionController) field(LanviZa.class, "controller"));
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
    }

    /** The battery broadcast the system sends to the receiver the SDK registers. */
    private void battery() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_PRESENT, true));
    }

    private File[] eventFiles() {
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("lanviza-events"));
    }

    private File[] stackTraceFiles() {
        return app.getFilesDir().listFiles((dir, name) -> name.startsWith("lanviza-stacktrace"));
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
