/*
 * Robolectric tests of what the application does on start-up. It moves per-app entries from an
 * older preferences file into the default one. It runs each dated preference update once and
 * records it under AppliedUpdates, and it applies the XML defaults. setUp wipes the default file
 * and the has-set-defaults marker so each test starts like a fresh install.
 * TestSupport.restartApplication then runs onCreate again, as a new process would.
 */
package com.elrinia.android.keepscn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class KeepScnApplicationTest {
	private Context context;
	private SharedPreferences defaults;
	private SharedPreferences oldAppsPrefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		defaults = PreferenceManager.getDefaultSharedPreferences(context);
		defaults.edit().clear().commit();
		// Clearing this marker file makes PreferenceManager apply the XML defaults again;
		// otherwise the previous start's marker would make it skip them.
		context.getSharedPreferences(PreferenceManager.KEY_HAS_SET_DEFAULT_VALUES, Context.MODE_PRIVATE).edit().clear().commit();
		oldAppsPrefs = context.getSharedPreferences("AppsKeepScreenPreferences", Context.MODE_PRIVATE);
	}

	@Test
	public void startUpMovesOldEntriesAndAppliesEachUpdateOnce() {
		oldAppsPrefs.edit().putBoolean("com.a", true).putString("com.a.lockMode", "DIM_LOCK")
				.putBoolean("com.android.phone", true).putBoolean("com.myapp.b", true).commit();
		defaults.edit().putString("pref_lock_mode", "DIM_LOCK").commit();

		TestSupport.restartApplication();

		assertTrue(defaults.getBoolean("app.com.a.keepScn", false));
		assertEquals("DIM_LOCK", defaults.getString("app.com.a.lockMode", null));
		// The old file is emptied once its entries have been moved.
		assertTrue(oldAppsPrefs.getAll().isEmpty());
		// 2013-03-30~01 forgets the dialer, 2013-04-21~01 gives kept apps LOCK_ALWAYS.
		assertFalse(defaults.contains("app.com.android.phone.keepScn"));
		assertEquals("LOCK_ALWAYS", defaults.getString("app.com.a.lockCondition", null));
		assertEquals("LOCK_ALWAYS", defaults.getString("app.com.myapp.b.lockCondition", null));
		// AppliedUpdates is stored as one semicolon-joined string; comparing as sets ignores the
		// order.
		assertEquals(new HashSet<String>(Arrays.asList("2013-03-30~01", "2013-03-30~02", "2013-04-21~01",
				"2013-05-11~01")), new HashSet<String>(Arrays.asList(defaults.getString("AppliedUpdates", "").split(";"))));
		// The charging mode took the global one set before; the defaults of R.xml.preferences are set.
		assertEquals("DIM_LOCK", defaults.getString("pref_charging_lock_mode", null));
		assertEquals("0", defaults.getString("pref_scn_off_delay", null));

		// A second start moves, initializes and updates nothing again.
		oldAppsPrefs.edit().putBoolean("com.b", true).commit();
		// A second run of the updates would restore the removed condition, and a second run of the
		// charging-mode copy would pick up FULL_LOCK, so their absence below shows each ran once.
		defaults.edit().remove("app.com.a.lockCondition").putString("pref_lock_mode", "FULL_LOCK").commit();
		TestSupport.restartApplication();

		// com.b stays in the old file because the move is done only once.
		assertFalse(defaults.contains("app.com.b.keepScn"));
		assertFalse(defaults.contains("app.com.a.lockCondition"));
		assertEquals("DIM_LOCK", defaults.getString("pref_charging_lock_mode", null));
	}

	@Test
	public void failedUpdateShowsToastAndStartUpGoesOn() {
		// A string stored where a boolean keep flag is read makes a later update fail; the
		// assertions below expect only the first two updates to be recorded.
		defaults.edit().putString("app.com.c.keepScn", "not a boolean").commit();

		KeepScnApplication application = TestSupport.restartApplication();

		assertEquals(application.getString(R.string.prefs__update_failed), ShadowToast.getTextOfLatestToast());
		// The move flag is still set, so start-up went on past the failed update.
		assertTrue(defaults.getBoolean("pref_apps_prefs_moved", false));
		assertEquals(new HashSet<String>(Arrays.asList("2013-03-30~01", "2013-03-30~02")),
				new HashSet<String>(Arrays.asList(defaults.getString("AppliedUpdates", "").split(";"))));
	}
}
