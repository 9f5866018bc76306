/*
 * Static helpers for this app: its version name and store URL, a label lookup for any installed
 * package, a check for whether AppsMonitoringService is running, and the decision on showing the
 * promotion. Each lookup falls back to a default value instead of throwing when the package data
 * cannot be read.
 */
package com.elrinia.android.keepscn.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.service.AppsMonitoringService;
import com.elrinia.android.log.Log;
import com.elrinia.android.util.PackageUtils;

import java.io.File;

public class KeepScnUtils {
    private static final String TAG = KeepScnUtils.class.getSimpleName();

    private KeepScnUtils() {}

    public static String getAppVersionName(Context c) {
        PackageManager pm = c.getPackageManager();
        // Returned when the package manager does not know this app's own package.
        String versionName = "Unknown";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    public static String getAppGooglePlayStoreUrl(Context c) {
        return PackageUtils.getPlayStoreUrl(c.getPackageName());
    }

    public static String getAppName(Context context, String packageName) {
        // Starts as the package name, which is returned unchanged when no label can be loaded.
        String appName = packageName;
        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                File applicationFile = new File(applicationInfo.sourceDir);
                // A label is loaded only if the app's source file still exists, e.g. for a package
                // that was just removed the name stays the package name.
                if (applicationFile.exists()) {
                    CharSequence label = applicationInfo.loadLabel(context.getPackageManager());
                    if (label != null) {
                        appName = label.toString();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load app '" + packageName + "' label.", e);
        }
        return appName;
    }

    public static boolean isAppsMonServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services, which are matched by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AppsMonitoringService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicates if we need to show sm advertisement to user or not.
     * @param context the context
     * @return true if sm advertisement shall be shown, false if not.
     */
    public static boolean needToShowSmAd(Context context) {
        PreferencesManager pm = PreferencesManager.getInstance();
        // All four conditions must hold: neither the dialog nor the notification has been shown,
        // the platform is Jelly Bean or later, and the promoted package is not installed; the
        // checks stop at the first one that fails.
        return !pm.isSmAdvertisementDialogShown() &&
                !pm.isSmAdvertisementNotificationShown() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                !PackageUtils.isPackageInstalled(context, "com.elrinia.android.screenmanager");
    }
}
