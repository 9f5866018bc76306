package com.elrinia.android.keepscn;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.service.AppsMonitoringService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric keeps static fields from one test to the next while it makes a new application for
 * each: the preferences singleton is dropped and the application started again over this test's
 * files, as a new process would.
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static KeepScnApplication restartApplication() {
		try {
			Field instance = PreferencesManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		KeepScnApplication application = (KeepScnApplication) RuntimeEnvironment.getApplication();
		application.onCreate();
		return application;
	}

	/**
	 * Delivers a broadcast to the manifest's receivers that match it, as Android does. Robolectric's
	 * own delivery leaves out their data schemes, so it misses package broadcasts.
	 */
	public static void deliverToManifestReceivers(Intent intent) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (receivers.isEmpty()) {
			throw new AssertionError("No receiver in the manifest for " + intent);
		}
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(context, intent);
		}
	}

	/**
	 * Installs an app with a label (its apk file exists) and, if asked, a launcher activity.
	 */
	public static void install(String packageName, String label, boolean launcher) {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		try {
			File apk = File.createTempFile(packageName, ".apk");
			apk.deleteOnExit();
			info.applicationInfo.sourceDir = apk.getAbsolutePath();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		ShadowPackageManager packageManager = Shadows.shadowOf(context.getPackageManager());
		packageManager.installPackage(info);
		if (launcher) {
			ResolveInfo resolveInfo = new ResolveInfo();
			resolveInfo.activityInfo = new ActivityInfo();
			resolveInfo.activityInfo.packageName = packageName;
			resolveInfo.activityInfo.name = packageName + ".Main";
			resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
			packageManager.addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
		}
	}

	/**
	 * Robolectric's ActivityManager doesn't follow started services: the test tells it that
	 * AppsMonitoringService runs.
	 */
	public static void setMonitoringServiceRunning() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(context, AppsMonitoringService.class);
		Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Waits for work of the app's own threads, up to the given time.
	 */
	public static boolean await(Condition condition, long millis) throws Exception {
		long end = System.nanoTime() + millis * 1000000L;
		while (!condition.holds()) {
			if (System.nanoTime() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/**
	 * The first visible view under root whose text is the given one.
	 */
	public static View viewWithText(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = viewWithText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
