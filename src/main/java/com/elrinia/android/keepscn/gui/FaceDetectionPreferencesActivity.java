/*
 * Shows the face-detection settings loaded from an XML resource and keeps the summaries of two
 * list preferences in step with their values. onCreate loads the preferences and looks up both
 * list entries. onResume writes the current summaries and installs change listeners that rebuild a
 * summary from the incoming value, and onPause removes those listeners again. The failed-scans
 * entry is disabled while the apps monitoring service runs, and its summary then carries an extra
 * note.
 */
package com.elrinia.android.keepscn.gui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.prefs.PreferencesLogic;
import com.elrinia.android.keepscn.util.KeepScnUtils;

public class FaceDetectionPreferencesActivity extends AbstractPreferencesActivity {
	private ListPreference scanIntervalPreference;
	private ListPreference numberOfFailedScansPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.face_detection_preferences);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		scanIntervalPreference = (ListPreference) findPreference(PreferencesLogic.PREF_FACE_DETECTION_SCAN_INTERVAL);
		numberOfFailedScansPreference = (ListPreference) findPreference(PreferencesLogic.PREF_FACE_DETECTION_NR_OF_FAILED_SCANS);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The summary is written from the stored value here, because the listener below only fires
		// on later changes.
		scanIntervalPreference.setSummary(getScanIntervalSummary(scanIntervalPreference.getValue()));

		scanIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				preference.setSummary(getScanIntervalSummary((String) newValue));
				// Returning true lets the preference persist the new value after its summary has
				// been updated.
				return true;
			}
		});

		// This is re-evaluated on every resume, because the service can be started or stopped
		// while this screen is in the background.
		numberOfFailedScansPreference.setEnabled(isNumberOfFailedScansPreferenceEnabled());
		numberOfFailedScansPreference.setSummary(getNumberOfFailedScansSummary(numberOfFailedScansPreference.getValue()));

		numberOfFailedScansPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				preference.setSummary(getNumberOfFailedScansSummary((String) newValue));
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		scanIntervalPreference.setOnPreferenceChangeListener(null);
		numberOfFailedScansPreference.setOnPreferenceChangeListener(null);
	}

	/**
	 * The value is formatted into the summary resource string, and a second line asking the user
	 * to turn the service off is appended while the entry is disabled.
	 */
	private CharSequence getNumberOfFailedScansSummary(final String value) {
		final StringBuilder sb = new StringBuilder();

		sb.append(String.format(getResources().getString(R.string.pref_face_detection__number_of_failed_scans_sum),
				value));

		if (!isNumberOfFailedScansPreferenceEnabled()) {
			sb.append("\n");
			sb.append(getResources().getString(R.string.prefs__turn_off_keep_scn_on_to_edit));
		}

		return sb.toString();
	}

	private boolean isNumberOfFailedScansPreferenceEnabled() {
		// The entry is editable only while the apps monitoring service is not running.
		return !KeepScnUtils.isAppsMonServiceRunning(getApplicationContext());
	}
}
