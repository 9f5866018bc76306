package com.elrinia.android.keepscn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrinia.android.keepscn.prefs.PreferencesManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next while it makes a new application for
 * each: the preferences singleton is dropped and the application started again over this test's
 * files, as a new process would.
 */
public final class TestSupport {
	private TestSupport() {
	}

	public static KeepScnApplication restartApplication() {
		try {
			Field instance = PreferencesManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		KeepScnApplication application = (KeepScnApplication) RuntimeEnvironment.getApplication();
		application.onCreate();
		return application;
	}

	/**
	 * The first visible view under root whose text is the given one.
	 */
	public static View viewWithText(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = viewWithText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
