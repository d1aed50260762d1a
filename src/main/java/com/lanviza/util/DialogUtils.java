/*
 * Builds alert and progress dialogs themed for the running API level, and dismisses dialogs
 * without letting exceptions escape. Both factories make the same three-way choice: the device
 * default theme from API 14, Holo from API 11, and the plain dialog theme below that.
 */
package com.lanviza.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

public class DialogUtils {

	public static void dismissSafely(DialogInterface dialog) {
		if (dialog != null) {
			try {
				// Any exception from dismiss is swallowed, and a null dialog does nothing.
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The ContextThemeWrapper applies the theme without changing the caller's context.
			return new AlertDialog.Builder(new ContextThemeWrapper(context,
					android.R.style.Theme_DeviceDefault_Dialog));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new AlertDialog.Builder(new ContextThemeWrapper(context,
					android.R.style.Theme_Holo_Dialog));
		} else {
			return new AlertDialog.Builder(new ContextThemeWrapper(context,
					android.R.style.Theme_Dialog));
		}
	}

	public static ProgressDialog createProgressDialog(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new ProgressDialog(new ContextThemeWrapper(context,
					android.R.style.Theme_DeviceDefault_Dialog));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new ProgressDialog(new ContextThemeWrapper(context,
					android.R.style.Theme_Holo_Dialog));
		} else {
			return new ProgressDialog(new ContextThemeWrapper(context,
					android.R.style.Theme_Dialog));
		}
	}

}
