/*
 * Reads facts about the host app from PackageManager and ActivityManager: installer, version,
 * requested permissions, activity names, app icon and the top activity's app label. Most getters
 * catch failures and return a fallback of null, 0 or an empty list. getPackageName and
 * hasActivityFor catch nothing, and getAppIcon catches only NameNotFoundException. All lookups
 * except the installer one get their package name from getPackageName.
 */
package com.lanviza.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageUtils {

	public static String getInstallerPackageName(Context context) {
		String installerPackageName = null;

		try {
			PackageManager pm = context.getPackageManager();
			// Null on any failure, or when the platform has no installer on record.
			installerPackageName = pm.getInstallerPackageName(context
					.getPackageName());
		} catch (Throwable e) {
			// ignore
		}

		return installerPackageName;
	}

	public static int getVersionCode(Context context) {
		int versionCode = 0;

		try {
			PackageManager pm = context.getPackageManager();
			String packageName = getPackageName(context);
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			// Returns 0 on any failure, so a failed lookup can't be told apart from a real version
			// code of 0.
			versionCode = pi.versionCode;
		} catch (Throwable e) {
			// ignore
		}

		return versionCode;
	}

	public static String getVersionName(Context context) {
		String versionName = null;

		try {
			PackageManager pm = context.getPackageManager();
			String packageName = getPackageName(context);
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			versionName = pi.versionName;
		} catch (Throwable e) {
			// ignore
		}

		return versionName;
	}

	public static List getRequestedPermissions(Context context) {

		String[] permissions = new String[0];

		try {
			PackageManager pm = context.getPackageManager();
			String packageName = getPackageName(context);
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			// Null when the manifest requests no permissions.
			if (pi.requestedPermissions != null) {
				permissions = pi.requestedPermissions;
			}
		} catch (Throwable e) {
			// ignore
		}

		// Arrays.asList gives a fixed-size list, so add or remove throws
		// UnsupportedOperationException. The list is empty when no permissions are requested or
		// the lookup fails.
		return Arrays.asList(permissions);
	}

	public static String getPackageName(Context context) {
		// Uses the application context, so any Context, such as an Activity, yields the same
		// package.
		return context.getApplicationContext().getPackageName();
	}

	public static String getTopActivityLabel(ActivityManager activityManager,
			PackageManager packageManager) {

		String label = null;

		try {
			List<ActivityManager.RunningTaskInfo> tasks = activityManager
					.getRunningTasks(1);
			// An empty task list throws here, and the method then returns null.
			ComponentName cn = tasks.get(0).topActivity;
			String packageName = cn.getPackageName();

			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);
			// The label comes from the application, not from the activity's own label.
			ApplicationInfo info = packageInfo.applicationInfo;
			label = info.loadLabel(packageManager).toString();
		} catch (Exception e) {
			// ignore
		}

		return label;
	}

	public static Drawable getAppIcon(Context context) {

		Drawable icon = null;

		PackageManager packageManager = context.getPackageManager();

		String packageName = getPackageName(context);

		try {
			ApplicationInfo appl = packageManager.getApplicationInfo(
					packageName, 0);
			Resources res = packageManager.getResourcesForApplication(appl);

			Configuration conf = res.getConfiguration();
			Configuration origConf = new Configuration(conf);
			DisplayMetrics metrics = res.getDisplayMetrics();
			// A copy, since the metrics object is changed below.
			DisplayMetrics origMetrics = new DisplayMetrics();
			origMetrics.setTo(metrics);

			// Raising the density to xhigh makes getDrawable resolve the icon at that density. The
			// saved configuration and metrics are put back right after.
			metrics.densityDpi = DisplayMetrics.DENSITY_XHIGH;

			res.updateConfiguration(conf, metrics);
			icon = res.getDrawable(appl.icon);
			res.updateConfiguration(origConf, origMetrics);

		} catch (NameNotFoundException e) {
			// ignore
		}

		return icon;
	}

	public static List getActivityNames(Context context) {
		List activityNames = new ArrayList();

		try {
			PackageManager pm = context.getPackageManager();

			String packageName = getPackageName(context);

			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

			ActivityInfo[] activities = packageInfo.activities;

			// activities is null when the package declares none, and the result is then empty.
			if (activities != null) {
				for (ActivityInfo info : activities) {
					activityNames.add(info.name);
				}
			}
		} catch (Exception e) {
			// ignore
		}

		return activityNames;
	}

	public static boolean hasActivityFor(Context context, Class cls) {
		Intent activityIntent = new Intent(context, cls);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(activityIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity resolves the explicit intent for cls, for example when
		// cls is declared in the manifest.
		return infos.size() > 0;
	}

}
