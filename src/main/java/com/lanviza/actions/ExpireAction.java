/*
 * Carries a title, button text and optional URL for an expiry notice. launch places this action
 * into an "expire" extra and starts WelcomeActivity. showDialog builds a dialog that cannot be
 * cancelled, and its one button leaves the app. On click, an http or https URL is opened in a
 * viewer and the process is killed. Otherwise the home screen is started and the process is
 * killed.
 */
package com.lanviza.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.lanviza.activities.WelcomeActivity;
import com.lanviza.util.DialogUtils;

public class ExpireAction implements Action {

	private String title;
	private String buttonText;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public void launch(Context context) {
		Intent dialog = new Intent(context, WelcomeActivity.class);
		// clear back stack:
		dialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The action travels as a Serializable extra, so its title, button text and URL go with
		// it.
		dialog.putExtra("expire", this);
		context.startActivity(dialog);
	}

	@Override
	public void showDialog(final Activity activity) {
		OnClickListener onClick = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (getUrl() != null && (getUrl().startsWith("http://") || getUrl().startsWith("https://"))) {
					Log.d("TESTFAIRYSDK", "Redirecting to " + getUrl());
					Intent target = new Intent(Intent.ACTION_VIEW);
					target.setData(Uri.parse(getUrl()));
					target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(target);
					Process.killProcess(Process.myPid());
				}

				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);

				Process.killProcess(Process.myPid());
				return;
			}
		};

		// setCancelable(false) stops back presses and outside taps from closing the dialog, so the
		// button is the only way out.
		AlertDialog.Builder dialog = DialogUtils.createAlertDialogBuilder(activity).setTitle(getTitle()).
				setCancelable(false).
				setIcon(android.R.drawable.ic_dialog_info).
				setPositiveButton(getButtonText(), onClick);

		dialog.create().show();
	}
}
