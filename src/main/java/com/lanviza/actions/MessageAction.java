/*
 * Shows a fixed StringTable title and message once it is relaunched. launch puts this action into
 * the "expire" extra of a WelcomeActivity intent. showDialog builds a dialog that cannot be
 * cancelled, and its OK button starts the home screen and exits the process.
 */
package com.lanviza.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.util.Log;

import com.lanviza.StringTable;
import com.lanviza.activities.WelcomeActivity;
import com.lanviza.util.DialogUtils;

public class MessageAction implements Action {

	@Override
	public void launch(Context context) {

		Intent dialog = new Intent(context, WelcomeActivity.class);
		dialog.putExtra("expire", this);
		// clear back stack:
		dialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(dialog);
	}

	@Override
	public void showDialog (final Activity activity) {

		Log.v("TESTFAIRYSDK", StringTable.LOG_MESSAGE);
		OnClickListener onClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				// Exiting right after the home intent is sent ends the app, so the dialog offers
				// no way to keep using it.
				System.exit(0);
				return;
			}
		};

		AlertDialog.Builder dialog = DialogUtils.createAlertDialogBuilder(activity).setMessage(StringTable.MESSAGE)
				.setTitle(StringTable.TITLE).
						setPositiveButton("OK", onClick).setCancelable(false);

		dialog.create().show();
	}
}
