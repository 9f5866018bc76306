/*
 * Broadcast receiver that starts AppsMonitoringService only when the auto-start preference is
 * enabled; otherwise the broadcast is ignored and nothing is started.
 */
package com.elrinia.android.keepscn.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrinia.android.keepscn.prefs.PreferencesManager;

public class AppsMonitoringServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferencesManager.getInstance().isAutoStart()) {
            context.startService(new Intent(context, AppsMonitoringService.class));
        }
    }
}
