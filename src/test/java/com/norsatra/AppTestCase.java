package com.norsatra;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanviza.LanviZa;
import com.lanviza.SessionController;
import com.lanviza.activities.ProvideFeedbackActivity;
import com.lanviza.crash.CrashHandler;
import com.lanviza.crash.GlobalCrashHandler;
import com.lanviza.internal.Bootstrap;
import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.LoginActivity;
import com.norsatra.utils.Constants;
import com.norsatra.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendServer;
import standin.DeviceProviders;
import standin.SdkServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its start runs it: both server stand-ins on loopback and the statics that name them set
 * before Robolectric creates the Application that the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestCase {

    protected BackendServer backend;
    protected SdkServer sdk;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        backend = new BackendServer();
        sdk = new SdkServer();
        Constants.MainUrl = backend.start(0);
        SessionController.serverUrl = sdk.start(0);
        // Statics can outlive a test in the same sandbox, so each test clears them as a fresh
        // process would.
        newProcess();
        // These Utils flags are statics too and start each test false.
        Utils.isInstall = Utils.clickFlag = Utils.checkFullscreen = false;
        grantManifestPermissions();
        beforeStart();
        // This first call creates the Application, so everything above has to come before it.
        app = RuntimeEnvironment.getApplication();
        DeviceProviders.register();
    }

    /** What a test sets before the Application starts (the stand-ins' settings); nothing by default. */
    protected void beforeStart() throws Exception {
    }

    @After
    public void stopServers() {
        backend.stop();
        sdk.stop();
    }

    /** The SDK's statics as a new process has them (both hubs). */
    public static void newProcess() throws Exception {
        setStatic(LanviZa.class, "controller", null);
        setStatic(SessionController.class, "correlationId", null);
        setStatic(GlobalCrashHandler.class, "handling", false);
        setStatic(Bootstrap.class, "instance", null);
        setStatic(CrashHandler.class, "handling", false);
        ProvideFeedbackActivity.isActive = false;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        // Reaches private fields. A wrong name throws NoSuchFieldException.
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object field(Object target, String name) {
        try {
            // A Class target reads a static field of that class. Any other object reads a field
            // declared on its own class, not one it inherits.
            Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Grants what the manifest asks for, as the installer (normal permissions) and a consenting user
     * (the rest) would, before the Application starts the SDK. Robolectric grants none by itself.
     */
    private static void grantManifestPermissions() throws Exception {
        // The manifest is read as text from the module root; only double-quoted android:name
        // values match.
        Matcher permission = Pattern.compile("uses-permission android:name=\"([^\"]+)\"").matcher(
                new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
        List<String> names = new ArrayList<>();
        while (permission.find()) {
            names.add(permission.group(1));
        }
        // The instrumentation and the non-public grantPermissions on its shadow are both reached
        // by reflection.
        Object instrumentation = Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null);
        Method grant = ShadowInstrumentation.class.getDeclaredMethod("grantPermissions", String[].class);
        grant.setAccessible(true);
        // The cast to Object makes invoke pass the array as one argument instead of spreading it
        // as varargs.
        grant.invoke(Shadow.extract(instrumentation), (Object) names.toArray(new String[0]));
    }

    /** Runs the main looper, its clock keeping up with real time, until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Real time passes between checks (25 ms sleeps) and the looper clock moves 25 ms each
        // time. Background threads and delayed posts both progress; the wait fails after 20 s.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(25)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // A last idle runs whatever became due as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the requests queued by AsyncTask.execute (one at a time) are answered. */
    protected static void awaitQueuedRequests() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this one ends only after every task queued
        // before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(() -> done.getCount() == 0);
    }

    /** Creates the account on the backend and logs in through the login screen, as a user would. */
    protected LoginActivity logIn(String mobile, String password) throws InterruptedException {
        backend.addAccount("Test User", mobile, password, "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etMobileNo)).setText(mobile);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The login screen finishes only once the backend has accepted.
        await(login::isFinishing);
        return login;
    }

    /** Opens the home screen and from its drawer the screen of this menu item, as a user would. */
    protected ActivityController<HomeActivity> openFromDrawer(int menuItem) throws InterruptedException {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Home's tone list loads behind a modal dialog first, as a user waits for it.
        awaitQueuedRequests();
        // The item is selected directly rather than tapped in the drawer.
        home.get().onNavigationItemSelected(((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu().findItem(menuItem));
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Logs in, opens Home as the login screen starts it and waits for its ringtone list. */
    protected HomeActivity openHome(String mobile, String password) throws InterruptedException {
        Intent started = shadowOf(logIn(mobile, password)).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started).setup().get();
        ListView tones = home.findViewById(R.id.lvRinghtone);
        // The list is filled after a request, so an adapter with rows means the backend answered.
        await(() -> tones.getAdapter() != null && tones.getAdapter().getCount() > 0);
        return home;
    }
}
