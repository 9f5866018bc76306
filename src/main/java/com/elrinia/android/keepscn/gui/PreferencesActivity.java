/*
 * A settings screen built from the preferences XML resource, with an up arrow in the action bar.
 * One preference stores no value; a click on it opens the system screen that asks the user to
 * activate this app's device-admin receiver.
 */
package com.elrinia.android.keepscn.gui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.admin.KeepScnDeviceAdminReceiver;
import com.elrinia.android.keepscn.prefs.PreferencesLogic;

public class PreferencesActivity extends AbstractPreferencesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The system screen asks the user to make KeepScn a device admin, which lockNow needs.
		findPreference(PreferencesLogic.PREF_ENABLE_ADMIN).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						// The component put in EXTRA_DEVICE_ADMIN is the one the system screen
						// offers for activation, here KeepScnDeviceAdminReceiver.
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(
								PreferencesActivity.this, KeepScnDeviceAdminReceiver.class));
						startActivity(intent);
						// Returning true marks the click as handled.
						return true;
					}
				});
	}
}
