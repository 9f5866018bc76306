/*
 * Schedules a one-shot alarm that starts AppsMonitoringService after a delay.
 */
package com.elrinia.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.elrinia.android.keepscn.service.AppsMonitoringService;

public class AlarmUtils {
	private AlarmUtils() {
	}

	/**
	 * Starts AppsMonitoringService after the given number of milliseconds.
	 */
	public static void scheduleAppsMonitoringService(Context context, long delay) {
		PendingIntent intent = PendingIntent.getService(context, 0,
				new Intent(context, AppsMonitoringService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot, including sleep, and does not wake the device.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, intent);
	}
}
