/*
 * A home-screen widget that shows a bulb, lit when AppsMonitoringService runs and dark when it
 * does not, and turns a tap into a start or stop of that service. The system's update path
 * (onUpdate) and the widget's own toggle broadcast both end in update. It rebuilds the RemoteViews
 * and attaches the tap intent again on each call. onUpdate reads the running state from
 * KeepScnUtils. The toggle path passes the opposite of the state it read before acting.
 */
package com.elrinia.android.keepscn.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.service.AppsMonitoringService;
import com.elrinia.android.keepscn.util.KeepScnUtils;

/**
 * Shows whether monitoring runs; a tap starts or stops AppsMonitoringService.
 */
public class KeepScreenWidgetProvider extends AppWidgetProvider {
	/**
	 * The private action carried by the tap broadcast; onReceive checks for it before handing
	 * anything to AppWidgetProvider.
	 */
	private static final String ACTION_TOGGLE = "com.elrinia.android.keepscn.action.TOGGLE_APPS_MONITORING_SVC";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_TOGGLE.equals(intent.getAction())) {
			// The service starts or stops after this returns, so the new state is drawn directly.
			boolean running = KeepScnUtils.isAppsMonServiceRunning(context);
			Intent service = new Intent(context, AppsMonitoringService.class);
			if (running) {
				context.stopService(service);
			} else {
				context.startService(service);
			}
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Every instance of this provider is redrawn, not only the one tapped, since the
			// toggle intent carries no widget id.
			update(context, manager, manager.getAppWidgetIds(new ComponentName(context, getClass())), !running);
		} else {
			// Any other action goes to AppWidgetProvider, which dispatches update broadcasts to
			// onUpdate.
			super.onReceive(context, intent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		update(context, appWidgetManager, appWidgetIds, KeepScnUtils.isAppsMonServiceRunning(context));
	}

	private void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean running) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setImageViewResource(R.id.widgetBulb, running ? R.drawable.ic_bulb_turned_on
				: R.drawable.ic_bulb_turned_off);
		Intent toggle = new Intent(context, KeepScreenWidgetProvider.class).setAction(ACTION_TOGGLE);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each redraw reuse one PendingIntent
		// instead of creating another.
		views.setOnClickPendingIntent(R.id.widgetBulb,
				PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
