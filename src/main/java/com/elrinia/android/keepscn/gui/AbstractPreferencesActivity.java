package com.elrinia.android.keepscn.gui;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.elrinia.android.keepscn.R;

public class AbstractPreferencesActivity extends SherlockPreferenceActivity {

	/**
	 * Maps a scan interval code to its display name. The codes and names arrays must be parallel
	 * and in the same order. An unknown value throws IllegalArgumentException.
	 */
	protected CharSequence getScanIntervalSummary(String value) {
		String[] codes = getResources().getStringArray(
				R.array.face_detection__scan_interval_codes);
		String[] names = getResources().getStringArray(
				R.array.face_detection__scan_interval_names);

		for (int i = 0; i < codes.length; i++) {
			String code = codes[i];
			if (value.equals(code)) {
				return names[i];
			}
		}

		throw new IllegalArgumentException("Unexpected scan interval value: "
				+ value);
	}
}
