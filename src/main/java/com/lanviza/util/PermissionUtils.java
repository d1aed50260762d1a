package com.lanviza.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

public class PermissionUtils {
	public static boolean hasStoragePermission(Activity activity) {
		// Runtime permissions exist only above API 22. Here -1 is
		// PackageManager.PERMISSION_DENIED.
		if( Build.VERSION.SDK_INT > 22 ) {
			if (-1 == activity
					.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
				Log.d("TESTFAIRYSDK", "no write_external_storage");
				return false;
			}
		}
		return true;
	}
}
