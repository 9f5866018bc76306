package com.elrinia.android.keepscn;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
