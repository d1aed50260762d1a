/*
 * Receives Google Cloud Messaging events for the Utils sender ID and turns them into system
 * notifications; registration and errors are only logged. A push carrying both message and code
 * extras, or a deleted-messages report, goes to generateNotification. That method picks the target
 * screen from the stored login state and the code. It then wraps the target in a PendingIntent and
 * posts a notification with sound and vibration under a random ID.
 */
package com.norsatra;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.norsatra.activity.HomeActivity;
import com.norsatra.activity.LoginActivity;
import com.norsatra.activity.QueryHistoryActivity;
import com.norsatra.activity.RechargeHistoryActivity;
import com.norsatra.utils.Preferences;
import com.norsatra.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.util.Random;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    private boolean isSMS;

    public GCMIntentService() {
        super(Utils.GOOGLE_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.e(TAG, "Device registered: regId = " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.e(TAG, "Device unregistered");

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.e(TAG, "Received message");
        // A message missing either extra is ignored, so no notification appears.
        if (intent.getExtras().containsKey("message") && intent.getExtras().containsKey("code")) {
            generateNotification(context, intent.getExtras().getString("message"), intent.getExtras().getString("code"), true);

        }

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.e(TAG, "Received deleted messages notification");
        // Deleted messages can't be fetched, so a generic notice titled with the app name is
        // posted under code 1.
        String message = context.getString(R.string.app_name);
        String code = "1";
        generateNotification(context, message, code, true);

    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e(TAG, "Received error: " + errorId);

    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.e(TAG, "Received Recoverable Error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(Context context, String message, String code, boolean isSMS) {
        Intent notificationIntent = null;
        int min = 1000;
        int max = 9999;
        Random r = new Random();
        // nextInt(8999) yields 0 to 8998, so IDs run from 1000 to 9998; a draw of 0 gives 1000.
        // Distinct IDs let several notifications stay side by side.
        int notificationId = r.nextInt(max - min) + min;
        try {
            // With no stored user details the user counts as logged out and goes to login,
            // whatever the code.
            if (Preferences.getUserDetails().isEmpty()) {
                notificationIntent = new Intent(getApplicationContext(),
                        LoginActivity.class);
                notificationIntent
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            } else {
                // Codes map to screens: "1" home (flagged as opened from a notification), "2"
                // query history, "3" recharge history; any other code opens home.
                if (code.equals("1")) {
                    notificationIntent = new Intent(getApplicationContext(),
                            HomeActivity.class);
                    notificationIntent.putExtra("isFromNotification", true);

                } else if (code.equals("2")) {
                    notificationIntent = new Intent(getApplicationContext(),
                            QueryHistoryActivity.class);
                } else if (code.equals("3")) {
                    notificationIntent = new Intent(getApplicationContext(),
                            RechargeHistoryActivity.class);
                } else {
                    notificationIntent = new Intent(getApplicationContext(),
                            HomeActivity.class);
                }
                notificationIntent
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // CLEAR_TOP finishes activities above an existing instance of the target instead
                // of stacking a second copy.
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The notification's own ID is the request code, so an earlier notification keeps its
        // PendingIntent; FLAG_CANCEL_CURRENT replaces only one with the same ID.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(
                        BitmapFactory.decodeResource(res,
                                R.mipmap.ic_launcher))
                .setTicker(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message);
        Notification n = builder.build();
        // OR-ing into defaults keeps any flags already set and adds the system's default vibration
        // and sound.
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_SOUND;
        nm.notify(notificationId, n);
    }
}
