package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.lanviza.session.ActivityProvider;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance of this class represents an update prompt. It presents a prompt to the user about the new version.
 * The user can ask to update, in which case the update activity is started, or dismiss it.
 */
public class NewVersionDialog {

    /**
     * Receives the result code of the update prompt
     */
    public interface Listener {
        /**
         * Result codes passed here: 0 means no activity was available, 1 means the update data
         * failed to parse, 2 means the user pressed No. 3 and 4 come from the AutoUpdateActivity
         * callbacks.
         */
        void onRestartRequested(int resultCode);
    }

    private final ActivityProvider activityProvider;
    private final Listener listener;

    /**
     * Null before show() and again after either button is pressed. isShowing() reports on it.
     */
    private AlertDialog dialog;

    /**
     * Stays true unless all three fields parse. show() returns early while it is true.
     */
    private boolean parseFailed = true;

    // update data parsed from the JSON object
    private String appName;
    private String newVersion;
    private String upgradeUrl;

    /**
     *
     * @param updateData data about the upgrade
     * @param activityProvider an object that provides an activity to show the dialog on
     * @param callback a callback that is called with the result
     */
    public NewVersionDialog(JSONObject updateData, ActivityProvider activityProvider, Listener callback) {


        // The callback is set before parsing because the catch branch reports code 1 through it.
        this.listener = callback;
        this.activityProvider = activityProvider;

        try {
            // parse data into fields
            appName = updateData.getString("appName");
            newVersion = updateData.getString("newVersion");
            upgradeUrl = updateData.getString("upgradeUrl");

            // Reached only after all three getString calls succeed. A missing key leaves
            // parseFailed true.
            parseFailed = false;
        } catch (JSONException e) {
            parseFailed = true;
            Log.d(SdkConstants.LOG_TAG, "Fail to update, can parse data", e);
            // This runs inside the constructor, before the caller holds a reference to this
            // object.
            this.listener.onRestartRequested(1);
        }
    }

    /**
     * Present the prompt. waits for user input and calls the callback with the user's choice
     */
    public void show() {

        // if parsing failed, return early without constructing the dialog
        if (parseFailed) {
            // No listener call here, because the constructor already reported code 1.
            return;
        }

        Activity activity = activityProvider.getActivity();

        if (activity == null) {
            Log.d(SdkConstants.LOG_TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            // No dialog is made here, so isShowing() stays false after code 0.
            listener.onRestartRequested(0);
        } else {

            // The message mentions storage permission when PermissionUtils.hasStoragePermission(activity) returns false.
            String msg = PermissionUtils.hasStoragePermission(activity) ? "Would you like to download and install the new version?" : "Would you like to download and install the new version? (Storage permission will be required)";

            // Not cancelable, so the back key and outside touches do not close it. Only the two
            // buttons or dismiss() do.
            dialog = DialogUtils
                    .createAlertDialogBuilder(activity)
                    .setTitle("New version is available")
                    .setMessage(msg)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_popup_sync)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing dialog makes isShowing() report that the prompt is no
                            // longer showing.
                            NewVersionDialog.this.dialog = null;
                            // Pressing Yes reports no code by itself. startUpdate reports 0 at
                            // once, or AutoUpdateActivity later reports 3 or 4.
                            startUpdate();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            NewVersionDialog.this.dialog = null;
                            NewVersionDialog.this.listener.onRestartRequested(2);
                        }
                    }).create();

            dialog.show();
        }
    }

    /**
     * Call only while isShowing() is true. dialog is null before show() runs and after either
     * button is pressed.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog != null;
    }

    private void startUpdate() {

        // The activity is fetched again, since the one that showed the prompt may be gone by now.
        Activity activity = activityProvider.getActivity();

        if (activity == null) {
            Log.d(SdkConstants.LOG_TAG, "Fail to update, there is no Activity");
            listener.onRestartRequested(0);
        } else {

            // Callbacks are registered before the activity is started, so they are in place when
            // it runs.
            AutoUpdateActivity.setCallback(new AutoUpdateActivity.Callback() {
                @Override
                public void onUpdateFailed() {
                    NewVersionDialog.this.listener.onRestartRequested(3);
                }

                @Override
                public void onUpdateDeclined() {
                    NewVersionDialog.this.listener.onRestartRequested(4);
                }
            });

            Intent i = new Intent(activity, AutoUpdateActivity.class);
            // setFlags replaces all flags, so it must come before the addFlags calls.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TASK works only together with NEW_TASK. It clears the target task before
            // AutoUpdateActivity starts.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // These extra names must match the ones AutoUpdateActivity reads.
            i.putExtra("appName", appName);
            i.putExtra("newVersion", newVersion);
            i.putExtra("upgradeUrl", upgradeUrl);
            // This prompt always starts a non-mandatory upgrade.
            i.putExtra("isUpgradeMandatory", false);

            activity.startActivity(i);

        }
    }



}
