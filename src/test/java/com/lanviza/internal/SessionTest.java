package com.lanviza.internal;

import android.content.Intent;
import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanviza.example.InstrumentedExampleActivity;
import com.lanviza.logcat.LogSink;
import com.norsatra.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import standin.SdkServer;

import static com.norsatra.AppTestCase.await;
import static com.norsatra.AppTestCase.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SessionTest extends BootstrapFixture {

    /** A build shipped without the session asset starts no session, and its activity runs on. */
    @Test
    public void missingAssetStartsNoSessionAndLeavesTheAppRunning() throws Exception {
        AppTestCase.setStatic(Bootstrap.class, "options", null); // a new process has loaded no options yet
        ActivityController<NoAssetActivity> app = Robolectric.buildActivity(NoAssetActivity.class).setup();
        // Input and the pause and stop must not throw when there is no session, because the app is
        // meant to run on.
        app.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        app.pause().stop();
        // No session also means not one request of any kind reached the server.
        assertTrue(server.calls().isEmpty());
    }

    /** The app's activity in a build whose assets lack the session file. */
    public static class NoAssetActivity extends InstrumentedExampleActivity {
        @Override
        public AssetManager getAssets() {
            try {
                return AssetManager.class.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // getAssets cannot throw checked exceptions, so a reflection failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The asset starts a session on the first activity; what the app does reaches the server. */
    @Test
    public void sessionFromAssetRecordsEventsAndScreenshots() throws Exception {
        ActivityController<InstrumentedExampleActivity> app = launch();
        // Exactly one session must start from the asset once the first activity is up.
        await(() -> server.sessions().size() == 1);
        assertTrue(server.calls(SdkServer.SESSION_START).get(0).get("token").startsWith("0-1-1-"));
        // Input is sent only after a first screenshot has arrived.
        await(() -> !server.calls(SdkServer.SCREENSHOT).isEmpty());

        InstrumentedExampleActivity activity = app.get();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Request code 7 is read back from the type 9 event below.
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 7);
        Map<String, Object> hit = new HashMap<>();
        hit.put("&t", "event");
        Bootstrap.sendAnalyticsEvent(hit);
        // no logcat on this host: the line the checkpoint logs goes to the log sink as logcat would
        Bootstrap.oTFPC("level 2 reached");
        // logListener is private, so the sink is read by reflection. The checkpoint's shadow log
        // lines are replayed into it at level D.
        LogSink sink = (LogSink) field(Bootstrap.getInstance(), "logListener");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lanviza-checkpoint")) {
            sink.onLogLine("D", item.tag, item.msg);
        }
        app.pause().stop();

        // Waits for both type 3 events (the touch, then the key) and at least one event each of
        // types 18, 9, 22 and 1. The asserts below read exactly these.
        await(() -> server.events(3).size() == 2
                && Stream.of(18, 9, 22, 1).noneMatch(type -> server.events(type).isEmpty()));
        assertEquals(InstrumentedExampleActivity.class.getName(),
                server.events(18).get(0).getJSONObject("data").getString("name"));
        JSONObject touch = server.events(3).get(0).getJSONObject("data");
        // The touch was sent at x 12, y 34; only y is checked.
        assertEquals(34, touch.getInt("y"));
        assertEquals(KeyEvent.KEYCODE_ENTER, server.events(3).get(1).getJSONObject("data").getInt("kc"));
        assertEquals(7, server.events(9).get(0).getJSONObject("data").getInt("requestCode"));
        assertEquals("analytics", server.events(22).get(0).getJSONObject("data").getString("source"));
        assertEquals("level 2 reached", server.events(1).get(0).getJSONObject("data").getString("text"));
    }
}
