/*
 * Static factory for the intent that opens the main activity; it cannot be instantiated.
 */
package com.elrinia.android.keepscn;

import android.content.Context;
import android.content.Intent;

import com.elrinia.android.keepscn.gui.MainActivity;

public class KeepScnIntentFactory {
	private KeepScnIntentFactory() {
	}

	public static Intent createOpenMainActivityIntent(final Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP finishes any activities above an existing MainActivity in the task, so the
		// existing activity comes forward instead of a second copy stacking up.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}
}
