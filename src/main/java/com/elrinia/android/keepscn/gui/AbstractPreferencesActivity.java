/*
 * Base for preference screens. The action bar's Up item reopens the main screen, and a stored scan
 * interval code can be turned into its display name for use as a preference summary.
 */
package com.elrinia.android.keepscn.gui;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.elrinia.android.keepscn.KeepScnIntentFactory;
import com.elrinia.android.keepscn.R;

public class AbstractPreferencesActivity extends SherlockPreferenceActivity {

	/**
	 * Up goes back to the main screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			startActivity(KeepScnIntentFactory.createOpenMainActivityIntent(this));

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Finds value in the codes array and returns the name at the same index, so both resource
	 * arrays must keep the same order; e.g. a value equal to codes[2] yields names[2]. A value not
	 * in the array throws IllegalArgumentException; matching is exact and case-sensitive.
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
