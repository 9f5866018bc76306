/*
 * Tests AppsMonitoringService end to end under Robolectric. The app in front comes from usage
 * events, charging from a sticky battery broadcast, and proximity and tilt from shadow sensors.
 * Results are read from wake locks, the foreground notification, the keyguard and toasts. Each
 * test restarts the application, arranges preferences and device state, then calls startService,
 * which creates the service, sends one start command and idles the main looper. Several checks
 * poll or sleep in real time, because they wait for the service's repeated passes and delayed
 * locks. tearDown destroys any service a test started.
 */
package com.elrinia.android.keepscn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.TestSupport;
import com.elrinia.android.keepscn.admin.KeepScnDeviceAdminReceiver;
import com.elrinia.android.keepscn.prefs.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppsMonitoringServiceTest.ShadowAdminOnlyDevicePolicyManager.class)
public class AppsMonitoringServiceTest {
	/**
	 * As on a device, only an active device admin may lock the screen.
	 */
	@Implements(DevicePolicyManager.class)
	public static class ShadowAdminOnlyDevicePolicyManager extends ShadowDevicePolicyManager {
		@Implementation
		@Override
		protected void lockNow() {
			// Without an active admin, lockNow throws SecurityException as the platform does;
			// otherwise the stock shadow locks the keyguard.
			if (getActiveAdmins() == null || getActiveAdmins().isEmpty()) {
				throw new SecurityException("No active admin.");
			}
			super.lockNow();
		}
	}

	private KeepScnApplication application;
	private SharedPreferences prefs;
	/**
	 * Set by startService and destroyed after each test.
	 */
	private ServiceController<AppsMonitoringService> controller;

	@Before
	public void setUp() {
		application = TestSupport.restartApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(application);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	@Test
	public void keepsScreenOnWhileChosenAppIsInFront() throws Exception {
		// Installs com.a with the label Alpha, which the notification text must show.
		TestSupport.install("com.a", "Alpha", false);
		PreferencesManager.getInstance().setKeepScreenOn(true, "com.a");
		// DIM_LOCK must lead to a wake lock at the dim screen level.
		PreferencesManager.getInstance().setLockMode("DIM_LOCK", "com.a");
		// Moved to the foreground a second ago, so it is the latest foreground event when the
		// service first checks.
		bringToFront("com.a", 1000);

		startService();
		// Allows up to 3 s for the first pass to post the foreground notification.
		assertTrue(TestSupport.await(() -> shadowOf(controller.get()).getLastForegroundNotification() != null, 3000));
		PowerManager.WakeLock lock = heldWakeLock();
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, level(lock));
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(application.getString(R.string.app_is_running_notification_text, "Alpha"),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The next pass finds the same app and keeps the lock it has; another app releases it.
		Thread.sleep(6500);
		// After 6.5 s, the same lock object must still be held, so the lock was not released and
		// taken again.
		assertTrue(ShadowPowerManager.getLatestWakeLock() == lock && lock.isHeld());
		// A newer foreground event for an unconfigured app must release the lock and end the
		// foreground state.
		bringToFront("com.b", 500);
		assertTrue(TestSupport.await(() -> !lock.isHeld(), 8000));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void appWithoutLockModeTakesGlobalOne() throws Exception {
		// Only the global lock mode is set; com.a has no mode of its own.
		prefs.edit().putString("pref_lock_mode", "DIM_LOCK").commit();
		PreferencesManager.getInstance().setKeepScreenOn(true, "com.a");
		bringToFront("com.a", 1000);

		startService();
		assertTrue(TestSupport.await(() -> heldWakeLock() != null, 3000));
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, level(heldWakeLock()));
	}

	@Test
	public void keepsScreenOnWhileCharging() throws Exception {
		// Charging keeps the screen on at the full level, with the charging text in the
		// notification, while an unconfigured app is in front.
		prefs.edit().putBoolean("pref_keep_scn_on_while_charging", true).commit();
		setBatteryStatus(BatteryManager.BATTERY_STATUS_CHARGING);
		bringToFront("com.b", 1000);

		startService();
		assertTrue(TestSupport.await(() -> shadowOf(controller.get()).getLastForegroundNotification() != null, 3000));
		PowerManager.WakeLock lock = heldWakeLock();
		assertEquals(PowerManager.FULL_WAKE_LOCK, level(lock));
		assertEquals(application.getString(R.string.device_is_charging_notification_text),
				shadowOf(controller.get()).getLastForegroundNotification().extras
						.getCharSequence(Notification.EXTRA_TEXT).toString());

		// A new sticky broadcast replaces the previous one; discharging must release the lock
		// within 8 s.
		setBatteryStatus(BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertTrue(TestSupport.await(() -> !lock.isHeld(), 8000));
	}

	@Test
	public void nearReadingLocksScreenAfterDelayUnlessFarOrInCall() throws Exception {
		// Locks 100 ms after a near reading, and lockedAfterDelay waits 400 ms, well past that
		// delay.
		prefs.edit().putBoolean("pref_turn_scn_off_using_prox_sensor", true).putString("pref_scn_off_delay", "100")
				.commit();
		Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
		// Makes the app's admin component active, so lockNow in the shadow above succeeds.
		shadowOf(getDevicePolicyManager()).setActiveAdmin(new ComponentName(application, KeepScnDeviceAdminReceiver.class));
		startService();

		// Near, then far before the delay: nothing happens.
		sendReading(proximity, 0f);
		sendReading(proximity, 5f);
		assertFalse(lockedAfterDelay());

		// In a call a near reading does nothing.
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// Idles so that the call-state change is seen before the next reading.
		shadowOf(Looper.getMainLooper()).idle();
		sendReading(proximity, 0f);
		assertFalse(lockedAfterDelay());
		// A far reading before the call ends, so the next near reading starts a fresh delay.
		sendReading(proximity, 5f);

		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		// The screen turns off before the delay ends: the pending lock is cancelled with monitoring.
		sendReading(proximity, 0f);
		// Turning the screen off stops monitoring, which must cancel the lock that the near
		// reading just scheduled.
		application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lockedAfterDelay());

		// Unlocking resumes monitoring, and a near reading now locks once the delay has passed.
		application.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		sendReading(proximity, 0f);
		assertTrue(lockedAfterDelay());
		// The second lock, 800 ms later, is let run within this test.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void nearReadingWithoutAdminShowsToast() throws Exception {
		// No admin is active, so lockNow throws; the service must catch the exception and show a
		// toast instead.
		prefs.edit().putBoolean("pref_turn_scn_off_using_prox_sensor", true).commit();
		Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
		startService();

		sendReading(proximity, 0f);
		assertFalse(lockedAfterDelay());
		assertEquals(application.getString(R.string.failed_to_turn_off_the_scn__device_admin_not_owned),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sensorIsNotUsedFacingDownOrInDisabledOrientation() throws Exception {
		// A proximity sensor and an accelerometer are both registered; the accelerometer tells
		// when the device faces down.
		prefs.edit().putBoolean("pref_turn_scn_off_using_prox_sensor", true)
				.putBoolean("pref_disable_scn_turn_off_when_facing_down", true).commit();
		addSensor(Sensor.TYPE_PROXIMITY);
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		startService();
		// Two listeners are registered: proximity and accelerometer.
		assertEquals(2, sensorManager().getListeners().size());

		// A z value of -9.8 m/s² means the screen faces down, so the proximity listener is dropped
		// and only the accelerometer's remains. A value of +9.8 means face up and brings the
		// proximity listener back.
		sendReading(accelerometer, 0f, 0f, -9.8f);
		assertEquals(1, sensorManager().getListeners().size());
		sendReading(accelerometer, 0f, 0f, 9.8f);
		assertEquals(2, sensorManager().getListeners().size());

		// Portrait, the test's orientation, disabled: the change takes the sensor away.
		prefs.edit().putBoolean("pref_disable_scn_turn_off_in_portrait", true).commit();
		// The preference change alone, with no configuration change, must unregister the proximity
		// listener at once.
		assertEquals(1, sensorManager().getListeners().size());

		// Landscape disabled while in landscape: after the configuration change there is none.
		prefs.edit().putBoolean("pref_disable_scn_turn_off_in_portrait", false)
				.putBoolean("pref_disable_scn_turn_off_in_landscape", true).commit();
		assertEquals(2, sensorManager().getListeners().size());
		// Switches the qualifiers to landscape and announces the change, so the service sees the
		// new orientation.
		RuntimeEnvironment.setQualifiers("+land");
		application.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, sensorManager().getListeners().size());
	}

	@Test
	public void taskRemovedSchedulesRestart() {
		startService();
		// Removing the task must schedule a restart through AlarmManager.
		controller.get().onTaskRemoved(new Intent());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The restart is due 1500 ms from now on the elapsed-realtime clock. Robolectric's clock
		// does not advance in between, so the value matches exactly.
		assertEquals(SystemClock.elapsedRealtime() + 1500, alarm.triggerAtTime);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		// The pending intent must start the service, not an activity or a broadcast.
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(AppsMonitoringService.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void screenManagerAdIsPostedOnce() {
		startService();
		// Notification 1000 advertises a companion app, and the shown flag must be recorded.
		assertTrue(shadowOf(notificationManager()).getNotification(1000) != null);
		assertTrue(PreferencesManager.getInstance().isSmAdvertisementNotificationShown());

		// After the service restarts, the flag prevents a second posting even though all
		// notifications were cancelled.
		controller.destroy();
		notificationManager().cancelAll();
		startService();
		assertNull(shadowOf(notificationManager()).getNotification(1000));
	}

	@Test
	public void screenManagerAdIsNotPostedWhenInstalled() {
		// With the advertised package installed, nothing is posted and the flag stays unset.
		TestSupport.install("com.elrinia.android.screenmanager", "Screen manager", false);
		startService();
		assertNull(shadowOf(notificationManager()).getNotification(1000));
		assertFalse(PreferencesManager.getInstance().isSmAdvertisementNotificationShown());
	}

	private void startService() {
		controller = Robolectric.buildService(AppsMonitoringService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void bringToFront(String packageName, long millisAgo) {
		// Adds a MOVE_TO_FOREGROUND usage event for the package, millisAgo milliseconds in the
		// past.
		shadowOf((UsageStatsManager) application.getSystemService(Context.USAGE_STATS_SERVICE))
				.addEvent(packageName, System.currentTimeMillis() - millisAgo, UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	private void setBatteryStatus(int status) {
		// Sent as a sticky broadcast, so receivers registered later still get the current status.
		application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
	}

	private static PowerManager.WakeLock heldWakeLock() {
		// Returns the most recent wake lock only if it is held. Otherwise it returns null,
		// including when no lock was ever made.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		return lock != null && lock.isHeld() ? lock : null;
	}

	private static int level(PowerManager.WakeLock lock) throws Exception {
		// WakeLock offers no getter for its flags, so the private mFlags field is read and masked
		// to the level bits. This keeps values such as SCREEN_DIM_WAKE_LOCK and drops the extra
		// flags.
		Field flags = PowerManager.WakeLock.class.getDeclaredField("mFlags");
		flags.setAccessible(true);
		return flags.getInt(lock) & PowerManager.WAKE_LOCK_LEVEL_MASK;
	}

	private Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		// A maximum range of 5 puts the readings of 0 and 5 used by these tests at the two ends of
		// the range.
		shadowOf(sensor).setMaximumRange(5f);
		sensorManager().addSensor(sensor);
		return sensor;
	}

	private org.robolectric.shadows.ShadowSensorManager sensorManager() {
		return shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
	}

	private void sendReading(Sensor sensor, float... values) {
		// Delivers the reading to every registered listener, then idles so that any work it posted
		// runs.
		sensorManager().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean lockedAfterDelay() throws Exception {
		// Waits 400 ms of real time, past the 100 ms delay, then runs the main-looper work that is
		// due and reports whether the keyguard is locked.
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
		return ((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private DevicePolicyManager getDevicePolicyManager() {
		return (DevicePolicyManager) application.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
