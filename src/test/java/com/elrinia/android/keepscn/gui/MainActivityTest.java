/*
 * Robolectric tests of the main screen. The toggle shows and drives AppsMonitoringService, the
 * screen sends a widget update broadcast, and a one-time advertisement dialog is shown and
 * recorded in PreferencesManager. Text buttons open the settings, help and more-actions screens.
 * The toggle also follows the service's own start and stop broadcasts, not only its clicks.
 */
package com.elrinia.android.keepscn.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.TestSupport;
import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.service.AppsMonitoringService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private KeepScnApplication application;

	@Before
	public void setUp() {
		application = TestSupport.restartApplication();
	}

	@Test
	public void mainScreenOpensWithItsStateAndButtons() {
		// Robolectric does not track started services, so the running state the toggle reads is
		// set before the activity is built.
		TestSupport.setMonitoringServiceRunning();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(((ToggleButton) activity.findViewById(R.id.appsMonSvcToggleButton)).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.android_lollipop_warning).getVisibility());
		boolean widgetUpdated = false;
		// Any ACTION_APPWIDGET_UPDATE among the sent broadcasts counts, since the screen may send
		// others too.
		for (Intent intent : shadowOf(application).getBroadcastIntents()) {
			widgetUpdated |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction());
		}
		assertTrue(widgetUpdated);

		AlertDialog adDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(adDialog);
		assertEquals(application.getString(R.string.sm_ad_dialog_text), shadowOf(adDialog).getMessage().toString());
		// The flag saved when the dialog is shown is what keeps it from appearing on the second
		// main screen below.
		assertTrue(PreferencesManager.getInstance().isSmAdvertisementDialogShown());

		assertOpens(activity, "Settings", PreferencesActivity.class);
		assertOpens(activity, "Help", HelpActivity.class);
		assertOpens(activity, "More", AdditionalActionsActivity.class);

		// Shown once: a new main screen shows no dialog.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void toggleStartsAndStopsServiceAndFollowsItsBroadcasts() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.appsMonSvcToggleButton);
		assertFalse(toggle.isChecked());

		// A click from off only asks for a start, so the started-service intent is checked, not
		// the service itself.
		toggle.performClick();
		Intent started = shadowOf(application).getNextStartedService();
		assertEquals(AppsMonitoringService.class.getName(), started.getComponent().getClassName());

		// Android then starts the service, which tells of it; the toggle follows.
		toggle.setChecked(false);
		ServiceController<AppsMonitoringService> service = Robolectric.buildService(AppsMonitoringService.class, started)
				.create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toggle.isChecked());

		// Marks the service as running so the next click is read as a stop.
		TestSupport.setMonitoringServiceRunning();
		toggle.performClick();
		Intent stopped = shadowOf(application).getNextStoppedService();
		assertEquals(AppsMonitoringService.class.getName(), stopped.getComponent().getClassName());

		// The toggle is forced on, so only the broadcast sent when the service is destroyed can
		// switch it off.
		toggle.setChecked(true);
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(toggle.isChecked());
	}

	private void assertOpens(MainActivity activity, String buttonText, Class<?> activityClass) {
		// Finds the button by its text under the content view and clicks it; the next started
		// activity must be the given class.
		TestSupport.viewWithText(activity.findViewById(android.R.id.content), buttonText).performClick();
		assertEquals(activityClass.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

}
