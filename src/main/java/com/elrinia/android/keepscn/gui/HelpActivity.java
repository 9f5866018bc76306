/*
 * Shows the help screen: on creation it only inflates the help layout and keeps no state.
 */
package com.elrinia.android.keepscn.gui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.elrinia.android.keepscn.R;

public class HelpActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
