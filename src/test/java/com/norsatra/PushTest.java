package com.norsatra;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.LoginActivity;
import com.norsatra.activity.QueryHistoryActivity;
import com.norsatra.activity.RechargeHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes through the manifest's push receiver to GCMIntentService, and where a tap on their notification leads. */
public class PushTest extends AppTestCase {

    @Test
    public void pushCodesOpenTheirScreensAndWithoutSessionLogin() throws Exception {
        // Without a session, even a code that leads elsewhere opens the login screen.
        assertEquals(LoginActivity.class.getName(), tapOn(push("1")).getComponent().getClassName());
        logIn("9000000001", "secret");
        Intent news = tapOn(push("1"));
        assertEquals(HomeActivity.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getBooleanExtra("isFromNotification", false));
        assertEquals(QueryHistoryActivity.class.getName(), tapOn(push("2")).getComponent().getClassName());
        assertEquals(RechargeHistoryActivity.class.getName(), tapOn(push("3")).getComponent().getClassName());
        // A code with no screen of its own falls back to home, without the flag that opens the
        // notifications list.
        Intent other = tapOn(push("4"));
        assertEquals(HomeActivity.class.getName(), other.getComponent().getClassName());
        assertFalse(other.getBooleanExtra("isFromNotification", false));
    }

    /** Delivers a push as the push service would, to the receiver; returns the one notification it shows. */
    private Notification push(String code) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier pushes so that a count of one means only this push's notification.
        notifications.cancelAll();
        new GCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "News for you").putExtra("code", code));
        // The receiver only starts the service, and Robolectric records that start without running
        // it, so the service is built from the recorded intent and run here.
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits, since the notification may appear after this call returns.
        await(() -> shadowOf(notifications).size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("News for you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return n;
    }

    private static Intent tapOn(Notification n) {
        // Reads the intent a tap would start, without launching anything.
        return shadowOf(n.contentIntent).getSavedIntent();
    }
}
