package com.lanviza.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.lanviza.StringTable;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.example.InstrumentedExampleActivity;
import com.norsatra.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import standin.SdkServer;

import static com.norsatra.AppTestCase.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeTest extends BootstrapFixture {

    /** In hashed-email mode a tester check that cannot reach the server ends in a dialog, not a stuck screen. */
    @Test
    public void failedTesterCheckShowsDialog() throws Exception {
        // The options the server sends here are the ones the next process starts with.
        server.options = "video,verify-email";
        launch();
        // Only once a session exists have the options been saved for the next process.
        await(() -> Bootstrap.getInstance().getSession() != null);

        // the next process, with the options the last session saved, finds no server
        server.stop();
        // Only the SDK's statics are cleared, so files on disk survive as they would across
        // processes.
        AppTestCase.newProcess();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error dialog replaces the welcome one, so the latest dialog is polled each time
        // rather than held.
        await(() -> StringTable.CONNECTION_ERROR.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /**
     * A run that found no server left its events on disk; the next start goes through the
     * welcome screen, the tester picks an e-mail and is created, the saved events are replayed
     * and the app's main activity opens.
     */
    @Test
    public void testerPicksEmailIsCreatedAndSavedEventsAreReplayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the start refused, the run's events stay on disk in files named
        // lanviza-events.anonymous-*.
        server.failCode = 119;
        launch().pause().stop();
        await(() -> app.getFilesDir().list((d, n) -> n.startsWith("lanviza-events.anonymous-")).length > 0);

        // the next process
        stopServer();
        startServer();
        AccountManager accounts = AccountManager.get(app);
        // Two accounts give the picker a choice. Item 1 below is the second account, the one
        // asserted on.
        shadowOf(accounts).addAccount(new Account("asha@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("asha.work@example.org", "com.google"));
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, WelcomeActivity.class), PackageManager.GET_META_DATA);
        // A new Bundle replaces any meta-data the entry had. It names the activity the welcome
        // screen opens afterwards.
        info.metaData = new Bundle();
        info.metaData.putString("com.lanviza.sdk.mainActivity", InstrumentedExampleActivity.class.getName());
        shadowOf(pm).addOrUpdateActivity(info);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper. Idling shows the account picker before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);

        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(InstrumentedExampleActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals("asha.work@example.org", server.testers().get(0).email);
        assertEquals(server.testers().get(0).id, Bootstrap.getInstance().getSessionAsset().getTesterId());

        await(() -> !server.events().isEmpty());
        SdkServer.Session replayed = server.sessions().values().iterator().next();
        assertEquals(true, replayed.offline);
        assertEquals(1, replayed.resumes);
        // After the replay, every events file is deleted, anonymous or not.
        await(() -> app.getFilesDir().list((d, n) -> n.startsWith("lanviza-events")).length == 0);
    }
}
