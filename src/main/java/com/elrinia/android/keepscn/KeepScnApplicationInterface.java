/*
 * Declares four getters through which callers obtain the application's preferences, app, power and
 * notification-builder objects from one implementing instance.
 */
package com.elrinia.android.keepscn;

import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.system.AppManager;
import com.elrinia.android.keepscn.system.NotificationBuilder;
import com.elrinia.android.keepscn.system.PowerManager;

public interface KeepScnApplicationInterface {

	public PreferencesManager getPreferencesManager();

	public AppManager getAppManager();

	public PowerManager getPowerManager();

	public NotificationBuilder getNotificationBuilder();
}
