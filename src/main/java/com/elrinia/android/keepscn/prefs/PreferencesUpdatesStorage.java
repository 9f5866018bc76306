/*
 * Static updates, each tagged with a PreferencesUpdate id, that migrate stored preference keys.
 * Each method reads current values through prefs and only stages removals or writes on editor, so
 * nothing changes until the caller commits that editor, and values staged earlier are not visible
 * through prefs.
 */
package com.elrinia.android.keepscn.prefs;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Holds the updates applied to the stored preferences, each one marked with
 * {@link PreferencesUpdate} and identified by its id.
 */
public class PreferencesUpdatesStorage {

    @PreferencesUpdate(
            id = "2013-03-30~01"
    )
    public static void removeDialerPreferences(SharedPreferences prefs, SharedPreferences.Editor editor) {

        final String dialerPackageName = "com.android.phone";
        final String dialerStoragePackageName = "com.android.providers.telephony";

        // Both packages lose their keepScn and lockMode entries, whose keys are built as
        // "app.<package>.<setting>".
        editor.remove("app." + dialerPackageName + ".keepScn");
        editor.remove("app." + dialerPackageName + ".lockMode");

        editor.remove("app." + dialerStoragePackageName + ".keepScn");
        editor.remove("app." + dialerStoragePackageName + ".lockMode");
    }

    @PreferencesUpdate(
            id = "2013-03-30~02"
    )
    public static void removeNotificationPreference(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.remove("pref_show_notifications");
    }

    @PreferencesUpdate(
            id = "2013-04-21~01"
    )
    public static void setLockConditions(SharedPreferences prefs, SharedPreferences.Editor editor) {

        final Map<String, ?> prefsMap = prefs.getAll();
        if (prefsMap == null) {
            return;
        }

        final Set<String> prefsKeys = prefsMap.keySet();
        if (prefsKeys == null) {
            return;
        }

        for (final String key : prefsKeys) {
            if (key.startsWith("app") && key.endsWith("keepScn")) {

                boolean keepScn = prefs.getBoolean(key, false);
                // Only apps whose keepScn is stored as true get a lock condition; entries holding
                // false are skipped.
                if (!keepScn) {
                    continue;
                }

                // get appName
                String appPackageName = key;
                // Strips the leading "app." and trailing ".keepScn", so "app.com.foo.keepScn"
                // becomes "com.foo", giving the key "app.com.foo.lockCondition".
                appPackageName = appPackageName.replaceFirst("^app\\.", "")
                        .replaceFirst("\\.keepScn$", "");

                final String lockCondPref = "app." + appPackageName + ".lockCondition";
                // An existing lock condition is kept, so running this update again does not
                // overwrite a condition the user already chose.
                if (!prefs.contains(lockCondPref)) {
                    editor.putString(lockCondPref, "LOCK_ALWAYS");
                }
            }
        }
    }

    @PreferencesUpdate(
            id = "2013-05-11~01"
    )
    public static void convertDisableScnTurningOffPreference(SharedPreferences prefs, SharedPreferences.Editor editor) {
        if (prefs.contains("pref_disable_scn_turn_off")) {

            String disableScnTurningOffStr = prefs.getString(
                    "pref_disable_scn_turn_off",
                    "DO_NOT_DISABLE"
            );

            // Any other stored value, such as "DO_NOT_DISABLE", sets neither new flag, yet the old
            // key is still removed below.
            if ("IN_PORTRAIT".equals(disableScnTurningOffStr)) {
                editor.putBoolean("pref_disable_scn_turn_off_in_portrait", true);
            } else if ("IN_LANDSCAPE".equals(disableScnTurningOffStr)) {
                editor.putBoolean("pref_disable_scn_turn_off_in_landscape", true);
            }

            // Removing the old key makes a second run do nothing, because the contains check above
            // then fails.
            editor.remove("pref_disable_scn_turn_off");
        }
    }
}
