/*
 * Tests PreferencesUpdater, which collects the methods marked @PreferencesUpdate in a class, runs
 * them in the order of their ids, and records the applied ids so that none runs twice. The nested
 * classes are fixtures. One declares its updates out of order. Three must be refused as a whole:
 * one has a duplicated id, one an instance method, and one a method without the preferences
 * parameter. The static applied list logs each run and is cleared before every test.
 */
package com.elrinia.android.keepscn.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesUpdaterTest {
	private static final List<String> applied = new ArrayList<String>();

	public static class OrderedUpdates {
		@PreferencesUpdate(id = "2013-05-01~1")
		public static void may(SharedPreferences prefs, SharedPreferences.Editor editor) {
			applied.add("2013-05-01~1");
		}

		@PreferencesUpdate(id = "2013-04-01~2")
		public static void aprilSecond(SharedPreferences prefs, SharedPreferences.Editor editor) {
			applied.add("2013-04-01~2");
		}

		@PreferencesUpdate(id = "2013-04-01~1")
		public static void aprilFirst(SharedPreferences prefs, SharedPreferences.Editor editor) {
			applied.add("2013-04-01~1");
			// Writes through the editor it is given; the test reads the value back, which shows
			// that the updater commits that editor.
			editor.putBoolean("aprilFirst", true);
		}
	}

	public static class DuplicateUpdates {
		@PreferencesUpdate(id = "2013-04-01~1")
		public static void one(SharedPreferences prefs, SharedPreferences.Editor editor) {
		}

		@PreferencesUpdate(id = "2013-04-01~1")
		public static void other(SharedPreferences prefs, SharedPreferences.Editor editor) {
		}
	}

	public static class InstanceUpdate {
		@PreferencesUpdate(id = "2013-04-01~1")
		public void update(SharedPreferences prefs, SharedPreferences.Editor editor) {
		}
	}

	public static class EditorOnlyUpdate {
		@PreferencesUpdate(id = "2013-04-01~1")
		public static void update(SharedPreferences.Editor editor) {
		}
	}

	private SharedPreferences prefs;
	private PreferencesUpdater updater;

	@Before
	public void setUp() {
		applied.clear();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("updater", Context.MODE_PRIVATE);
		updater = new PreferencesUpdater(prefs);
	}

	@Test
	public void updatesRunInDateAndNumberOrderOnce() throws Exception {
		// The updates are declared out of order. They run sorted by the date part of the id, then
		// by the number after the tilde.
		updater.update(OrderedUpdates.class);
		assertEquals(Arrays.asList("2013-04-01~1", "2013-04-01~2", "2013-05-01~1"), applied);
		assertEquals(true, prefs.getBoolean("aprilFirst", false));

		// A second pass over the same class finds all three ids applied and runs nothing.
		updater.update(OrderedUpdates.class);
		assertEquals(3, applied.size());
	}

	@Test
	public void badUpdatesAreRefused() throws Exception {
		for (Class<?> storage : Arrays.<Class<?>>asList(DuplicateUpdates.class, InstanceUpdate.class,
				EditorOnlyUpdate.class)) {
			try {
				updater.update(storage);
				fail(storage.getSimpleName() + " was applied.");
			} catch (RuntimeException expected) {
				// A refused class applies none of its methods, not even the ones that look valid,
				// so nothing is recorded as applied.
				assertEquals("", updater.getAppliedUpdates());
			}
		}
	}
}
