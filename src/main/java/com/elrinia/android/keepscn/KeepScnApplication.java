/*
 * Builds the app-wide service objects once per process start and hands them out through getters,
 * so other components share one instance of each. Start-up also fixes the log level, registers a
 * call-state listener, and moves the legacy per-app preference file into the default preferences.
 * It then initializes the charging lock mode, fills in default values and applies preference
 * updates. PreferencesManager is the shared static state that these steps read and write, which is
 * why it is initialized first.
 */
package com.elrinia.android.keepscn;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elrinia.android.keepscn.phone.PhoneState;
import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.system.AppManager;
import com.elrinia.android.keepscn.system.AppManagerImpl;
import com.elrinia.android.keepscn.system.NotificationBuilder;
import com.elrinia.android.keepscn.system.NotificationBuilderImpl;
import com.elrinia.android.keepscn.system.PowerManager;
import com.elrinia.android.keepscn.system.PowerManagerImpl;
import com.elrinia.android.keepscn.system.ScreenFacingDeterminer;
import com.elrinia.android.log.Log;

import java.util.Map;

public class KeepScnApplication extends Application implements KeepScnApplicationInterface {
	private static String TAG = KeepScnApplication.class.getSimpleName();

	private AppManager appManager;
	private PowerManager powerManager;
	private NotificationBuilder notificationBuilder;
	private ScreenFacingDeterminer screenFacingDeterminer;

	/**
	 * The order matters: PreferencesManager must be initialized before the migration and
	 * charging-mode steps use getInstance(), and both run before setDefaultValues. A failure in
	 * applyUpdates shows a toast and lets start-up continue.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// The log level is fixed at DEBUG here regardless of the build type.
		Log.setLevel(android.util.Log.DEBUG);
		PreferencesManager.initialize(this);
		appManager = new AppManagerImpl(this);
		powerManager = new PowerManagerImpl(this);
		notificationBuilder = new NotificationBuilderImpl(this);
		screenFacingDeterminer = new ScreenFacingDeterminer(this);
		// PhoneState hears of calls, so the proximity sensor leaves the screen on during one.
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(PhoneState.getInstance(),
				PhoneStateListener.LISTEN_CALL_STATE);

		moveAppsPreferences();
		initializeChargingLockModeIfNecessary();
		// With readAgain false, defaults from the XML are applied only on the first run, so values
		// written by the migration above are not overwritten later.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		try {
			PreferencesManager.getInstance().applyUpdates();
		} catch (Exception e) {
			Toast.makeText(this, R.string.prefs__update_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Unlike the other getters, this one has no field and returns the static singleton set up in
	 * onCreate.
	 */
	public PreferencesManager getPreferencesManager() {
		return PreferencesManager.getInstance();
	}

	public AppManager getAppManager() {
		return appManager;
	}

	public PowerManager getPowerManager() {
		return powerManager;
	}

	public NotificationBuilder getNotificationBuilder() {
		return notificationBuilder;
	}

	public ScreenFacingDeterminer getScreenFacingDeterminer() {
		return screenFacingDeterminer;
	}

	/**
	 * One-time migration guarded by a stored flag. Each legacy key gets an "app." prefix: a key
	 * ending in ".lockMode" keeps its String value, and every other key gets ".keepScn" appended
	 * and must hold a Boolean. For example, "x.lockMode" becomes "app.x.lockMode", and "x" becomes
	 * "app.x.keepScn".
	 */
	private void moveAppsPreferences() {
		Log.i(TAG, "Move apps preferences called.");

		PreferencesManager preferences = PreferencesManager.getInstance();
		if (preferences.isAppsPrefsMoved()) {
			return;
		}

		SharedPreferences.Editor defaultPrefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		SharedPreferences appsPrefs = getSharedPreferences("AppsKeepScreenPreferences", MODE_PRIVATE);
		Map<String, ?> appsPrefsMap = appsPrefs.getAll();
		// An empty or absent legacy file still falls through to set the flag, so the check is not
		// repeated on later starts.
		if (appsPrefsMap != null && !appsPrefsMap.isEmpty()) {
			Log.i(TAG, String.format("Found %d properties.", appsPrefsMap.size()));
			for (String key : appsPrefsMap.keySet()) {
				Log.i(TAG, String.format("Moving property: %s.", key));
				String newKey = "app." + key;
				if (key.endsWith(".lockMode")) {
					defaultPrefsEditor.putString(newKey, (String) appsPrefsMap.get(key));
				} else {
					newKey += ".keepScn";
					// A non-Boolean value here, or a non-String value on the branch above, throws
					// ClassCastException, and onCreate does not catch it.
					defaultPrefsEditor.putBoolean(newKey, (Boolean) appsPrefsMap.get(key));
				}
			}
		}
		// The flag is committed together with the moved values. If the commit fails, neither is
		// stored and the migration runs again on the next start.
		defaultPrefsEditor.putBoolean(PreferencesManager.PREF_APPS_PREFS_MOVED, true);
		boolean prefsMoved = defaultPrefsEditor.commit();
		// The legacy file is cleared only after the new values are stored, so a failed commit
		// loses nothing. If clearing fails, the flag still prevents a second copy.
		if (prefsMoved) {
			Log.i(TAG, "Apps preferences has been moved. Clearing apps preferences file...");
			SharedPreferences.Editor appsPrefsEditor = appsPrefs.edit();
			appsPrefsEditor.clear();
			if (appsPrefsEditor.commit()) {
				Log.i(TAG, "Successfully cleared apps preferences file.");
			}
		} else {
			Toast.makeText(this, R.string.prefs__update_failed, Toast.LENGTH_LONG).show();
		}
	}

	private void initializeChargingLockModeIfNecessary() {
		PreferencesManager.getInstance().initializeChargingLockMode();
	}
}
