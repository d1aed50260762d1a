package com.lanviza.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.lanviza.StringTable;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.norsatra.AppTestCase.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RefusedBuildTest extends BootstrapFixture {

    /** An outdated build opens the update screen; an expired one or another refusal shows its dialog. */
    @Test
    public void refusedStartShowsUpdateExpiryOrMessage() throws Exception {
        // These settings make the session start refuse with an upgrade on offer. The intent it
        // opens must name AutoUpdateActivity and carry the new version.
        server.appName = "Example";
        server.newVersion = "2.0";
        server.versionCode = 2;
        server.upgradeUrl = "https://example.org/example-2.0.apk";
        Intent update = refusedStart();
        assertEquals(AutoUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("2.0", update.getStringExtra("newVersion"));
        Activity screen = Robolectric.buildActivity(AutoUpdateActivity.class, update).setup().get();
        ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(server.upgradeUrl, shadowOf(screen).getNextStartedActivity().getDataString());

        newRun();
        server.expiredBuilds.add(1);
        // The intent from the refused start is given to WelcomeActivity, which shows the refusal's
        // dialog.
        Robolectric.buildActivity(WelcomeActivity.class, refusedStart()).setup();
        assertEquals("This build has expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        newRun();
        server.failCode = 104;
        Robolectric.buildActivity(WelcomeActivity.class, refusedStart()).setup();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringTable.MESSAGE, shadowOf(message).getMessage());
    }

    /** Starts the app and returns what the refused session start opens. */
    private Intent refusedStart() throws Exception {
        Activity activity = launch().get();
        // The refusal arrives asynchronously, so the looper runs until something has been started.
        // Peek leaves the intent in place for getNextStartedActivity.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void newRun() throws Exception {
        stopServer();
        startServer();
    }
}
