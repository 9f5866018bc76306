/*
 * Drives the home-screen widget through Robolectric and checks its bulb image against the
 * monitoring state. A first tap starts the monitoring service and lights the bulb, and setting up
 * the main activity turns it off again. With the service marked as running, a second tap stops it.
 */
package com.elrinia.android.keepscn.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.widget.ImageView;

import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.TestSupport;
import com.elrinia.android.keepscn.gui.MainActivity;
import com.elrinia.android.keepscn.service.AppsMonitoringService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;


@RunWith(RobolectricTestRunner.class)
public class KeepScreenWidgetProviderTest {

	@Test
	public void widgetShowsMonitoringAndTapTogglesIt() {
		KeepScnApplication application = TestSupport.restartApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application));
		int id = widgets.createWidget(KeepScreenWidgetProvider.class, R.layout.widget);
		assertEquals(R.drawable.ic_bulb_turned_off, bulb(widgets, id));

		widgets.getViewFor(id).findViewById(R.id.widgetBulb).performClick();
		// The tap's effects are queued on the main looper, so without this idle the next
		// assertions would still see the state from before the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppsMonitoringService.class.getName(),
				shadowOf(application).getNextStartedService().getComponent().getClassName());
		assertEquals(R.drawable.ic_bulb_turned_on, bulb(widgets, id));

		// Monitoring stopped elsewhere: the main screen's update broadcast redraws the widget.
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_bulb_turned_off, bulb(widgets, id));

		// Marks the service as running so the second tap takes the stop path, which
		// getNextStoppedService then observes.
		TestSupport.setMonitoringServiceRunning();
		widgets.getViewFor(id).findViewById(R.id.widgetBulb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppsMonitoringService.class.getName(),
				shadowOf(application).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.ic_bulb_turned_off, bulb(widgets, id));
	}

	/**
	 * Returns the resource id the bulb's drawable was created from, so the test compares ids such
	 * as ic_bulb_turned_on instead of images; the view is fetched again on each call to see the
	 * latest redraw.
	 */
	private static int bulb(ShadowAppWidgetManager widgets, int id) {
		return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.widgetBulb)).getDrawable())
				.getCreatedFromResId();
	}
}
