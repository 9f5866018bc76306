/*
 * A process-wide entry point that builds a PreferencesLogic and a PreferencesUpdater over the same
 * default SharedPreferences, so values written by updates are seen at once by the readers. Most
 * public methods pass straight through to PreferencesLogic. applyUpdates runs the pending
 * preference migrations through PreferencesUpdater. Change listeners of the app's own interface
 * are wrapped into Android listeners and kept in a map, so the same wrapper can be found again
 * when unregistering.
 */
package com.elrinia.android.keepscn.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton over the default SharedPreferences. initialize must run before
 * getInstance.
 */
public class PreferencesManager {

    public static interface PreferenceChangeListener {
        public void onPreferenceChanged(PreferencesManager preferences, String property);
    }

    /**
     * These keys hold the same strings as the matching PreferencesLogic constants and must stay
     * identical to them.
     */
    public static final String PREF_APPS_PREFS_MOVED = "pref_apps_prefs_moved";
    public static final String PREF_TURN_SCN_OFF_USING_PROX_SENSOR = "pref_turn_scn_off_using_prox_sensor";
    public static final String PREF_DISABLE_SCN_TURN_OFF_IN_PORTRAIT = "pref_disable_scn_turn_off_in_portrait";
    public static final String PREF_DISABLE_SCN_TURN_OFF_IN_LANDSCAPE = "pref_disable_scn_turn_off_in_landscape";
    public static final String PREF_DISABLE_SCN_TURN_OFF_WHEN_FACING_DOWN = "pref_disable_scn_turn_off_when_facing_down";
    public static final String PREF_FACE_DETECTION_SCAN_INTERVAL = "pref_face_detection__scan_interval";
    public static final String PREF_FACE_DETECTION_NR_OF_FAILED_SCANS = "pref_face_detection__number_of_failed_scans";

    private static PreferencesManager instance;

    private final PreferencesLogic preferencesLogic;
    private final PreferencesUpdater preferencesUpdater;
    /**
     * Holds a strong reference to each Android wrapper, which SharedPreferences does not keep
     * itself, and maps the caller's listener back to it for unregistering.
     */
    private final Map<PreferenceChangeListener, OnSharedPreferenceChangeListener> listeners = new HashMap<PreferencesManager.PreferenceChangeListener, OnSharedPreferenceChangeListener>();


    private PreferencesManager(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.preferencesLogic = new PreferencesLogic(preferences);
        this.preferencesUpdater = new PreferencesUpdater(preferences);
    }

    public static void initialize(Context ctx) {
        // Later calls keep the first instance and ignore their Context.
        if (instance == null) {
            instance = new PreferencesManager(ctx);
        }
    }

    public static PreferencesManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Is not initialized.");
        }
        return instance;
    }

    public void applyUpdates() throws Exception {
        // Runs every update method annotated in PreferencesUpdatesStorage whose id is not yet
        // recorded; it may throw on an invalid update method or a failed commit.
        preferencesUpdater.update(PreferencesUpdatesStorage.class);
    }

    /**
     * Preferences access wrappers
     */
    public boolean isAutoStart() {
        return preferencesLogic.isAutoStart();
    }

    public boolean isKeepScreenOnWhileCharging() {
        return preferencesLogic.isKeepScreenOnWhileCharging();
    }

    public boolean isAppsPrefsMoved() {
        return preferencesLogic.isAppsPrefsMoved();
    }

    public boolean isTurnScnOffUsingProximitySensorEnabled() {
        return preferencesLogic.isTurnScnOffUsingProximitySensorEnabled();
    }

    public int getScreenOffDelay() {
        return preferencesLogic.getScreenOffDelay();
    }

    public boolean isTurningScnOffDisabledInPortrait() {
        return preferencesLogic.isTurningScnOffDisabledInPortrait();
    }

    public boolean isTurningScnOffDisabledInLandscape() {
        return preferencesLogic.isTurningScnOffDisabledInLandscape();
    }

    public boolean isTurningScnOffDisabledWhenFacingDown() {
        return preferencesLogic.isTurningScnOffDisabledWhenFacingDown();
    }

    public boolean isKeepScnOnOnlyIfFaceIsDetected(String appPackage) {
        return preferencesLogic.isKeepScnOnOnlyIfFaceIsDetected(appPackage);
    }

    public void removeAppInfo(String appPackage) {
        preferencesLogic.removeAppInfo(appPackage);
    }

    public String getLockMode() {
        return preferencesLogic.getLockMode();
    }

    public String getChargingLockMode() {
        return preferencesLogic.getChargingLockMode();
    }

    public void initializeChargingLockMode() {
        preferencesLogic.initializeChargingLockMode();
    }

    public String getLockMode(String appPackage) {
        // Without defaultToGlobal this returns null for an app that has no mode of its own.
        return getLockMode(appPackage, false);
    }

    public String getLockMode(String appPackage, boolean defaultToGlobal) {
        return preferencesLogic.getLockMode(appPackage, defaultToGlobal);
    }

    public void setLockMode(String lockMode, String... appPackages) {
        preferencesLogic.setLockMode(lockMode, appPackages);
    }

    public String getLockCondition(String appPackage) {
        return preferencesLogic.getLockCondition(appPackage);
    }

    public void setLockCondition(String lockCondition, String... appPackages) {
        preferencesLogic.setLockCondition(lockCondition, appPackages);
    }

    public boolean isAppConfigured(String appPackage) {
        return preferencesLogic.isAppConfigured(appPackage);
    }

    public boolean isKeepScreenOn(String appPackage) {
        return preferencesLogic.isKeepScreenOn(appPackage);
    }

    public void setKeepScreenOn(boolean keepScn, String appPackage) {
        preferencesLogic.setKeepScreenOn(keepScn, appPackage);
    }

    public void setKeepScreenOn(boolean keepScn, String... appPackages) {
        preferencesLogic.setKeepScreenOn(keepScn, appPackages);
    }

    public int getScanInterval() {
        return preferencesLogic.getScanInterval();
    }

    public int getNumberOfFailedScans() {
        return preferencesLogic.getNumberOfFailedScans();
    }

    public boolean isSmAdvertisementDialogShown() {
        return preferencesLogic.isSmAdvertisementDialogShown();
    }

    public void setSmAdvertisementDialogShown(boolean shown) {
        preferencesLogic.setSmAdvertisementDialogShown(shown);
    }

    public boolean isSmAdvertisementNotificationShown() {
        return preferencesLogic.isSmAdvertisementNotificationShown();
    }

    public void setSmAdvertisementNotificationShown(boolean shown) {
        preferencesLogic.setSmAdvertisementNotificationShown(shown);
    }

    public void registerPreferenceChangeListener(final PreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener androidListener = new OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Passes this manager rather than the raw SharedPreferences, together with the
                // changed key.
                listener.onPreferenceChanged(PreferencesManager.this, key);
            }
        };
        // Registering the same listener twice replaces its map entry, while the first wrapper
        // stays registered with SharedPreferences.
        listeners.put(listener, androidListener);
        preferencesLogic.registerPreferenceChangeListener(androidListener);
    }

    public void unregisterPreferenceChangeListener(PreferenceChangeListener listener) {
        // The wrapper is looked up before the map entry is removed, because it is the wrapper that
        // SharedPreferences knows.
        preferencesLogic.unregisterPreferenceChangeListener(listeners.get(listener));
        listeners.remove(listener);
    }

}
