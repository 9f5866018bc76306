/*
 * Reads and writes settings held in two SharedPreferences stores: the default store holds global
 * flags and lock modes, and a private named store holds per-package entries. A package can have a
 * boolean keep-screen-on entry, keyed by its bare package name, and a lock-mode string, keyed by
 * the package name plus a suffix. The global lock mode falls back to FULL_LOCK, and the charging
 * lock mode falls back to the global one. Each write builds one editor and commits it
 * synchronously, so the batch setters store many packages in a single commit.
 */
package com.elrinia.android.keepscn.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesManagerImpl {

	private static final String LOCK_MODE_SUFFIX = "lockMode";

	private static final String APPS_KEEP_SCREEN_PREFS =
			"AppsKeepScreenPreferences";

	private SharedPreferences preferences;
	private SharedPreferences appsPreferences;

	public PreferencesManagerImpl(Context context) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.appsPreferences =
				context
						.getSharedPreferences(APPS_KEEP_SCREEN_PREFS,
								Context.MODE_PRIVATE);
	}

	public boolean isAutoStart() {
		return preferences.
				getBoolean("pref_auto_start_app_mon_svc", false);
	}

	public boolean isKeepScreenOnWhileCharging() {
		return preferences.
				getBoolean("pref_keep_scn_on_while_charging", false);
	}

	public void removeAppInfo(String appPackageName) {
		SharedPreferences.Editor preferencesEditor = appsPreferences.edit();
		preferencesEditor.remove(appPackageName);
		preferencesEditor.remove(getLockModePropertyName(appPackageName));
		// Both per-package keys are dropped in the same commit, so no package is left with only
		// one of them.
		preferencesEditor.commit();
	}

	public String getLockMode() {
		return preferences.getString("pref_lock_mode", "FULL_LOCK");
	}

	public String getChargingLockMode() {
		// Until a charging mode is stored, this follows the current global lock mode rather than a
		// fixed value.
		return preferences.getString("pref_charging_lock_mode", getLockMode());
	}

	public void setChargingLockMode(String lockMode) {
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putString("pref_charging_lock_mode", lockMode);
		// The flag records that a value was stored explicitly, since getChargingLockMode alone
		// cannot tell a stored value from its fallback.
		preferencesEditor.putBoolean("pref_charging_lock_mode_initialized", true);
		preferencesEditor.commit();
	}

	public boolean isChargingLockModeInitialized() {
		return preferences.getBoolean("pref_charging_lock_mode_initialized",
				false);
	}

	public String getLockMode(String appPackageName) {
		return getLockMode(appPackageName, false);
	}

	/**
	 * With readGlobal false, a package without its own entry yields null; with true it yields the
	 * global mode, which is FULL_LOCK when nothing is set.
	 */
	public String getLockMode(String appPackageName, boolean readGlobal) {
		return appsPreferences
				.getString(getLockModePropertyName(appPackageName), readGlobal ?
						getLockMode() : null);
	}

	public void setLockMode(String lockMode, String appPackageName) {
		SharedPreferences.Editor preferencesEditor = appsPreferences.edit();
		String lockModePropertyName = getLockModePropertyName(appPackageName);
		// A null mode removes the entry, so later reads fall back to the null or global default.
		if (lockMode != null)
			preferencesEditor.putString(lockModePropertyName, lockMode);
		else
			preferencesEditor.remove(lockModePropertyName);
		preferencesEditor.commit();
	}

	public void setLockMode(String lockMode, String... appPackageNames) {
		SharedPreferences.Editor preferencesEditor = appsPreferences.edit();
		for (String appPackageName : appPackageNames) {
			String lockModePropertyName = getLockModePropertyName(appPackageName);
			if (lockMode != null)
				preferencesEditor.putString(lockModePropertyName, lockMode);
			else
				preferencesEditor.remove(lockModePropertyName);
		}
		preferencesEditor.commit();
	}

	public boolean isKeepScreenOn(String appPackageName) {
		return appsPreferences
				.getBoolean(appPackageName, false);
	}

	public void setKeepScreenOn(boolean keepScreenOn, String appPackageName) {
		SharedPreferences.Editor preferencesEditor = appsPreferences.edit();
		// False is stored as an absent key, which isKeepScreenOn reads back as false, so the store
		// only holds packages with the flag on.
		if (keepScreenOn)
			preferencesEditor.putBoolean(appPackageName, keepScreenOn);
		else
			preferencesEditor.remove(appPackageName);
		preferencesEditor.commit();
	}

	public void setKeepScreenOn(boolean keepScreenOn, String... appPackageNames) {
		SharedPreferences.Editor preferencesEditor = appsPreferences.edit();
		for (String appPackageName : appPackageNames) {
			if (keepScreenOn)
				preferencesEditor.putBoolean(appPackageName, keepScreenOn);
			else
				preferencesEditor.remove(appPackageName);
		}
		preferencesEditor.commit();
	}

	private String getLockModePropertyName(String appPackageName) {
		// For example, com.example.app maps to com.example.app.lockMode, which sits beside the
		// bare package key in the same store.
		return appPackageName + "." + LOCK_MODE_SUFFIX;
	}
}
