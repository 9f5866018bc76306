/*
 * Tests PreferencesLogic against a private preferences file. Per-app values are stored under keys
 * of the form app.<package>.<field>, and only when they differ from the defaults. Lock modes fall
 * back to the global one, and numeric strings that cannot be parsed give defaults.
 */
package com.elrinia.android.keepscn.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesLogicTest {
	private SharedPreferences prefs;
	private PreferencesLogic logic;

	@Before
	public void setUp() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("logic", Context.MODE_PRIVATE);
		logic = new PreferencesLogic(prefs);
	}

	@Test
	public void perAppKeysAreWrittenOnlyForValuesThatDifferFromDefault() {
		// setKeepScreenOn takes several packages in one call.
		logic.setKeepScreenOn(true, "x.y", "x.z");
		logic.setLockMode(LockMode.DIM, "x.y");
		logic.setLockCondition(LockCondition.LOCK_ONLY_IF_FACE_DETECTED, "x.y");
		assertTrue(prefs.getBoolean("app.x.y.keepScn", false));
		assertEquals(LockMode.DIM, prefs.getString("app.x.y.lockMode", null));
		// The face condition set for x.y does not spread to x.z.
		assertTrue(logic.isKeepScnOnOnlyIfFaceIsDetected("x.y"));
		assertFalse(logic.isKeepScnOnOnlyIfFaceIsDetected("x.z"));

		// Setting a default value removes the key instead of storing it. A false keep-on leaves
		// x.z unconfigured, GLOBAL drops the stored lock mode, and DO_NOT_LOCK leaves no
		// condition.
		logic.setKeepScreenOn(false, "x.z");
		logic.setLockMode(LockMode.GLOBAL, "x.y");
		logic.setLockCondition(LockCondition.DO_NOT_LOCK, "x.y");
		assertFalse(logic.isAppConfigured("x.z"));
		assertFalse(prefs.contains("app.x.y.lockMode"));
		assertNull(logic.getLockCondition("x.y"));

		logic.setLockMode(LockMode.FULL, "x.y");
		// removeAppInfo deletes every key of the app, and the file ends up empty.
		logic.removeAppInfo("x.y");
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void lockModesFallBackToGlobalOne() {
		// With nothing stored, the global mode is FULL and an app has no mode of its own. Passing
		// true asks for the global mode as a fallback.
		assertEquals(LockMode.FULL, logic.getLockMode());
		assertNull(logic.getLockMode("x.y"));
		prefs.edit().putString(PreferencesLogic.PREF_LOCK_MODE, LockMode.DIM).commit();
		assertEquals(LockMode.DIM, logic.getLockMode("x.y", true));
		assertEquals(LockMode.DIM, logic.getChargingLockMode());

		// Initialized once: the global mode set then is copied and later changes don't reach it.
		logic.initializeChargingLockMode();
		prefs.edit().putString(PreferencesLogic.PREF_LOCK_MODE, LockMode.FULL).commit();
		// The second call keeps the DIM copied by the first one.
		logic.initializeChargingLockMode();
		assertEquals(LockMode.DIM, logic.getChargingLockMode());
	}

	@Test
	public void unparsableNumbersGiveDefaults() {
		prefs.edit().putString(PreferencesLogic.PREF_SCN_OFF_DELAY, "soon")
				.putString(PreferencesLogic.PREF_FACE_DETECTION_SCAN_INTERVAL, "")
				.putString(PreferencesLogic.PREF_FACE_DETECTION_NR_OF_FAILED_SCANS, "many").commit();
		// Defaults: no screen-off delay, a scan interval of 15000 ms and 3 failed scans.
		assertEquals(0, logic.getScreenOffDelay());
		assertEquals(15000, logic.getScanInterval());
		assertEquals(3, logic.getNumberOfFailedScans());
	}
}
