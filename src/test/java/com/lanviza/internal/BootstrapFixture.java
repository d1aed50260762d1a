package com.lanviza.internal;

import android.app.Application;

import com.lanviza.example.InstrumentedExampleActivity;
import com.norsatra.AppTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.SdkServer;

/**
 * An instrumented build's run: the SDK server stand-in on loopback, the asset's endpoint pointed
 * at it, and the SDK's per-process state cleared as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class BootstrapFixture {

    protected SdkServer server;

    @Before
    public void startServer() throws Exception {
        server = new SdkServer();
        // The endpoint property is set before the per-process state is cleared, so what starts
        // afterwards sees this test's server.
        System.setProperty("lanviza.serverEndpoint", server.start(0));
        AppTestCase.newProcess();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so the next test does not inherit this server's endpoint.
        System.clearProperty("lanviza.serverEndpoint");
    }

    /** The example activity created and resumed, as the app's first screen. */
    protected ActivityController<InstrumentedExampleActivity> launch() {
        // setup() takes the activity through create, start and resume, so the forwarders see a
        // first screen being shown.
        return Robolectric.buildActivity(InstrumentedExampleActivity.class).setup();
    }
}
