/*
 * Package-manager queries: whether a package is installed and which packages expose a launcher
 * activity. Also builds the store page URL for a package name.
 */
package com.elrinia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.Set;

public class PackageUtils {
	private PackageUtils() {
	}

	public static String getPlayStoreUrl(String packageName) {
		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// Flags 0 ask for no extra details; only whether the lookup throws
			// NameNotFoundException matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The packages that have a MAIN/LAUNCHER activity.
	 */
	public static Set<String> getPackagesWithLauncherActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// A set, so a package with several launcher activities appears only once.
		Set<String> packages = new HashSet<String>();
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
			packages.add(info.activityInfo.packageName);
		}
		return packages;
	}
}
