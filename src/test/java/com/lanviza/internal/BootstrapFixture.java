package com.lanviza.internal;

import android.app.Application;
import android.os.Looper;

import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.crash.CrashHandler;
import com.lanviza.example.InstrumentedExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.SdkServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * An instrumented build's run: the SDK server stand-in on loopback, the asset's endpoint pointed
 * at it, and Bootstrap's per-process state cleared as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BootstrapFixture {

    protected SdkServer server;

    @Before
    public void startServer() throws Exception {
        server = new SdkServer();
        System.setProperty("lanviza.serverEndpoint", server.start(0));
        setStatic(Bootstrap.class, "instance", null);
        setStatic(CrashHandler.class, "handling", false);
        ProvideFeedbackActivity.isActive = false;
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("lanviza.serverEndpoint");
    }

    /** The example activity created and resumed, as the app's first screen. */
    protected ActivityController<InstrumentedExampleActivity> launch() {
        return Robolectric.buildActivity(InstrumentedExampleActivity.class).setup();
    }

    /** Runs the main looper, the simulated clock keeping up with real time, until the condition holds (20 s at most). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
