/*
 * Reports whether WRITE_EXTERNAL_STORAGE is granted, treating API 22 and below as granted.
 */
package com.lanviza.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class PermissionUtils {
	public static boolean hasStoragePermission(Activity activity) {
		// Runtime permissions exist only above API 22.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
			// Only an explicit denial returns false, and a grant falls through to true.
			if (PackageManager.PERMISSION_DENIED == activity
					.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
				Log.d("TESTFAIRYSDK", "no write_external_storage");
				return false;
			}
		}
		return true;
	}
}
