/*
 * Reads and writes the app's settings in one SharedPreferences store: global switches, numeric
 * face-detection settings kept as strings, and per-app entries under keys built from "app", the
 * package name and a suffix. Per-app writers store a default or "follow global" choice by removing
 * the key rather than writing it, so readers must treat a missing key as that default. Each write
 * method gathers its changes in one Editor and commits them together. The numeric getters parse
 * text and fall back to a fixed number when parsing fails.
 */
package com.elrinia.android.keepscn.prefs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

public class PreferencesLogic {

    public static final String PREF_AUTO_START_APP_MON_SVC = "pref_auto_start_app_mon_svc";
    public static final String PREF_APPS_PREFS_MOVED = "pref_apps_prefs_moved";
    public static final String PREF_ENABLE_ADMIN = "pref_enable_admin";
    public static final String PREF_KEEP_SCN_ON_WHILE_CHARGING = "pref_keep_scn_on_while_charging";
    public static final String PREF_LOCK_MODE = "pref_lock_mode";
    public static final String PREF_TURN_SCN_OFF_USING_PROX_SENSOR = "pref_turn_scn_off_using_prox_sensor";
    public static final String PREF_SCN_OFF_DELAY = "pref_scn_off_delay";
    public static final String PREF_DISABLE_SCN_TURN_OFF_IN_PORTRAIT = "pref_disable_scn_turn_off_in_portrait";
    public static final String PREF_DISABLE_SCN_TURN_OFF_IN_LANDSCAPE = "pref_disable_scn_turn_off_in_landscape";
    public static final String PREF_DISABLE_SCN_TURN_OFF_WHEN_FACING_DOWN = "pref_disable_scn_turn_off_when_facing_down";
    public static final String PREF_FACE_DETECTION = "pref_face_detection";
    public static final String PREF_FACE_DETECTION_PREVIEW = "pref_face_detection__preview";
    public static final String PREF_FACE_DETECTION_SCAN_INTERVAL = "pref_face_detection__scan_interval";
    public static final String PREF_FACE_DETECTION_NR_OF_FAILED_SCANS = "pref_face_detection__number_of_failed_scans";
    public static final String PREF_CHARGING_LOCK_MODE = "pref_charging_lock_mode";
    public static final String PREF_CHARGING_LOCK_MODE_INITIALIZED = "pref_charging_lock_mode_initialized";

    /**
     * Per-app keys have the form "app.<package>.<suffix>", for example "app.com.example.lockMode"
     * for package "com.example".
     */
    public static final String APP_PREFIX = "app";
    public static final String KEEP_SCN_SUFFIX = "keepScn";
    public static final String LOCK_CONDITION_SUFFIX = "lockCondition";
    public static final String LOCK_MODE_SUFFIX = "lockMode";

    private static final String PREF_SM_AD_DIALOG_SHOWN = "pref_sm_ad_dialog_shown";
    private static final String PREF_SM_AD_NOTIFICATION_SHOWN = "pref_sm_ad_notification_shown";

    private final SharedPreferences preferences;

    public PreferencesLogic(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isAutoStart() {
        return preferences.getBoolean(PREF_AUTO_START_APP_MON_SVC, false);
    }

    public boolean isKeepScreenOnWhileCharging() {
        return preferences.getBoolean(PREF_KEEP_SCN_ON_WHILE_CHARGING, false);
    }

    public boolean isAppsPrefsMoved() {
        return preferences.getBoolean(PREF_APPS_PREFS_MOVED, false);
    }

    public boolean isTurnScnOffUsingProximitySensorEnabled() {
        return preferences.getBoolean(PREF_TURN_SCN_OFF_USING_PROX_SENSOR, false);
    }

    /**
     * Unset or unparsable values give 0; for example a stored "abc" fails Integer.parseInt and
     * leaves delay at 0.
     */
    public int getScreenOffDelay() {
        String delayString = preferences.getString(PREF_SCN_OFF_DELAY, "0");
        int delay = 0;
        try {
            delay = Integer.parseInt(delayString);
        } catch (NumberFormatException e) {
        }
        return delay;
    }

    public boolean isTurningScnOffDisabledInPortrait() {
        return preferences.getBoolean(PREF_DISABLE_SCN_TURN_OFF_IN_PORTRAIT, false);
    }

    public boolean isTurningScnOffDisabledInLandscape() {
        return preferences.getBoolean(PREF_DISABLE_SCN_TURN_OFF_IN_LANDSCAPE, false);
    }

    public boolean isTurningScnOffDisabledWhenFacingDown() {
        return preferences.getBoolean(PREF_DISABLE_SCN_TURN_OFF_WHEN_FACING_DOWN, false);
    }

    public boolean isKeepScnOnOnlyIfFaceIsDetected(String appPackage) {
        // A missing key reads as LOCK_ALWAYS, so this is true only when LOCK_ONLY_IF_FACE_DETECTED
        // was stored explicitly.
        return LockCondition.LOCK_ONLY_IF_FACE_DETECTED.equals(preferences.getString(getLockConditionPropertyName(appPackage), LockCondition.LOCK_ALWAYS));
    }

    /**
     * Clears all three per-app keys in a single commit; keys that are absent are simply skipped by
     * remove.
     */
    public void removeAppInfo(String appPackage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(getKeepScnPropertyName(appPackage));
        editor.remove(getLockModePropertyName(appPackage));
        editor.remove(getLockConditionPropertyName(appPackage));
        editor.commit();
    }

    public String getLockMode() {
        return preferences.getString(PREF_LOCK_MODE, LockMode.FULL);
    }

    /**
     * Falls back to the global lock mode, which itself falls back to FULL, so an untouched install
     * reports "FULL_LOCK" here.
     */
    public String getChargingLockMode() {
        return preferences.getString(PREF_CHARGING_LOCK_MODE, getLockMode());
    }

    /**
     * One-time step guarded by the initialized flag: a global lock mode the user set explicitly is
     * copied into the charging lock mode, while an unset one leaves the charging key absent so
     * getChargingLockMode keeps following getLockMode.
     */
    public void initializeChargingLockMode() {
        if (!isChargingLockModeInitialized()) {
            SharedPreferences.Editor editor = preferences.edit();
            if (isLockModeSet()) {
                editor.putString(PREF_CHARGING_LOCK_MODE, getLockMode());
            }
            // The flag is written even when nothing was copied, so later calls never copy a global
            // mode set afterwards.
            editor.putBoolean(PREF_CHARGING_LOCK_MODE_INITIALIZED, true);
            editor.commit();
        }
    }

    public String getLockMode(String appPackage) {
        return getLockMode(appPackage, false);
    }

    public String getLockMode(String appPackage, boolean defaultToGlobal) {
        // With defaultToGlobal false an app without its own mode yields null; with true it yields
        // the global mode, e.g. "FULL_LOCK" when that too is unset.
        return preferences.getString(getLockModePropertyName(appPackage), defaultToGlobal ? getLockMode() : null);
    }

    public void setLockMode(String lockMode, String... appPackages) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String appPackage : appPackages) {
            String propName = getLockModePropertyName(appPackage);
            // GLOBAL or null deletes the per-app key, which is how getLockMode(appPackage) later
            // returns null for "follow global".
            if (LockMode.isGlobal(lockMode)) {
                editor.remove(propName);
            } else {
                editor.putString(propName, lockMode);
            }
        }
        editor.commit();
    }

    public String getLockCondition(String appPackage) {
        return preferences.getString(getLockConditionPropertyName(appPackage), null);
    }

    public void setLockCondition(String lockCondition, String... appPackages) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String appPackage : appPackages) {
            String propName = getLockConditionPropertyName(appPackage);
            // Null and DO_NOT_LOCK both delete the key, so getLockCondition then returns null
            // while isKeepScnOnOnlyIfFaceIsDetected reads the same absence as LOCK_ALWAYS.
            if (lockCondition == null || LockCondition.DO_NOT_LOCK.equals(lockCondition)) {
                editor.remove(propName);
            } else {
                editor.putString(propName, lockCondition);
            }
        }
        editor.commit();
    }

    /**
     * setKeepScreenOn(false, ...) removes the key, so an app switched off reads as not configured,
     * the same as one never touched.
     */
    public boolean isAppConfigured(String appPackage) {
        return preferences.contains(getKeepScnPropertyName(appPackage));
    }

    public boolean isKeepScreenOn(String appPackage) {
        return preferences.getBoolean(getKeepScnPropertyName(appPackage), false);
    }

    /**
     * Java picks this overload over the varargs one for a single package argument; false removes
     * the key instead of storing false.
     */
    public void setKeepScreenOn(boolean keepScn, String appPackage) {
        SharedPreferences.Editor editor = preferences.edit();
        String propName = getKeepScnPropertyName(appPackage);
        if (keepScn) {
            editor.putBoolean(propName, keepScn);
        } else {
            editor.remove(propName);
        }
        editor.commit();
    }

    /**
     * All packages change in one commit; an empty array commits an editor with no changes.
     */
    public void setKeepScreenOn(boolean keepScn, String... appPackages) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String appPackage : appPackages) {
            String propName = getKeepScnPropertyName(appPackage);
            if (keepScn) {
                editor.putBoolean(propName, keepScn);
            } else {
                editor.remove(propName);
            }
        }
        editor.commit();
    }

    public int getScanInterval() {
        // 15000 is used both when the key is unset and when its text fails to parse.
        int defaultValue = 15000;
        String stringValue = preferences.getString(PREF_FACE_DETECTION_SCAN_INTERVAL, String.valueOf(defaultValue));
        int iValue = defaultValue;
        try {
            iValue = Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {

        }
        return iValue;
    }

    public int getNumberOfFailedScans() {
        // The default 3 appears twice, as the stored-text fallback and as the parse-failure
        // fallback, and the two must stay equal.
        String stringValue = preferences.getString(PREF_FACE_DETECTION_NR_OF_FAILED_SCANS, "3");
        int iValue = 3;
        try {
            iValue = Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {

        }
        return iValue;
    }

    public boolean isSmAdvertisementDialogShown() {
        return preferences.getBoolean(PREF_SM_AD_DIALOG_SHOWN, false);
    }

    public void setSmAdvertisementDialogShown(boolean shown) {
        preferences.edit().putBoolean(PREF_SM_AD_DIALOG_SHOWN, shown).commit();
    }

    public boolean isSmAdvertisementNotificationShown() {
        return preferences.getBoolean(PREF_SM_AD_NOTIFICATION_SHOWN, false);
    }

    public void setSmAdvertisementNotificationShown(boolean shown) {
        preferences.edit().putBoolean(PREF_SM_AD_NOTIFICATION_SHOWN, shown).commit();
    }

    public void registerPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Checks presence rather than value, to tell an explicit choice from the FULL default that
     * getLockMode returns for a missing key.
     */
    private boolean isLockModeSet() {
        return preferences.contains(PREF_LOCK_MODE);
    }

    private boolean isChargingLockModeInitialized() {
        return preferences.getBoolean(PREF_CHARGING_LOCK_MODE_INITIALIZED, false);
    }

    private String getKeepScnPropertyName(String appPackage) {
        return APP_PREFIX + "." + appPackage + "." + KEEP_SCN_SUFFIX;
    }

    private String getLockModePropertyName(String appPackage) {
        return APP_PREFIX + "." + appPackage + "." + LOCK_MODE_SUFFIX;
    }

    private String getLockConditionPropertyName(String appPackage) {
        return APP_PREFIX + "." + appPackage + "." + LOCK_CONDITION_SUFFIX;
    }
}
