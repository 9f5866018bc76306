/*
 * Checks that a boot-completed broadcast starts AppsMonitoringService only once the auto-start
 * setting is on in the default shared preferences.
 */
package com.elrinia.android.keepscn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.TestSupport;
import com.elrinia.android.keepscn.prefs.PreferencesLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.preference.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class AppsMonitoringServiceStarterTest {

	@Test
	public void bootStartsServiceOnlyWhenAutoStartIsOn() {
		KeepScnApplication application = TestSupport.restartApplication();

		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast before the started services are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(application).getNextStartedService());

		// The same key that the settings screen stores the switch under.
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putBoolean(PreferencesLogic.PREF_AUTO_START_APP_MON_SVC, true).commit();
		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppsMonitoringService.class.getName(),
				shadowOf(application).getNextStartedService().getComponent().getClassName());
	}
}
