/*
 * Removes the keep-screen, lock-mode and lock-condition preferences of a package named in a
 * received broadcast, unless the broadcast says the package is being replaced.
 */
package com.elrinia.android.keepscn.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrinia.android.log.Log;

public class PreferencesCleaner extends BroadcastReceiver {

    private static final String TAG = PreferencesCleaner.class.getSimpleName();

    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (!replacing) {
            String appPackage = intent.getData().getSchemeSpecificPart();
            // PreferencesManager.getInstance throws unless initialize already ran in this process.
            PreferencesManager.getInstance().removeAppInfo(appPackage);
            Log.d(TAG, "Application package removed: '" + appPackage + "'.");
        }
    }

}
