/*
 * Filters for the app list, each tied to the string resource that names it. The constant names
 * also serve as fragment tags.
 */
package com.elrinia.android.keepscn.gui;

import com.elrinia.android.keepscn.R;

public enum AppsDisplayMode {

	ALL(R.string.dm_all),
	KEEPING_SCREEN_ON(R.string.dm_keeping_screen_on),
	DO_NOT_KEEPING_SCREEN_ON(R.string.dm_not_keeping_screen_on);

	private final int nameResId;

	private AppsDisplayMode(int nameResId) {
		this.nameResId = nameResId;
	}

	public int getNameResId() {
		return nameResId;
	}
}
