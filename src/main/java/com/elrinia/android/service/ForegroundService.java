package com.elrinia.android.service;

import android.app.Notification;

/**
 * A service that can run in the foreground, post notifications and show toasts for the workers it
 * starts. android.app.Service already has startForeground and stopForeground.
 */
public interface ForegroundService {

	public void startForeground(int id, Notification notification);

	public void stopForeground(boolean removeNotification);

	public void showToast(int message, int duration);

	public void notify(int id, Notification notification);

	public void cancelNotification(int id);

	public void cancelAllNotifications();
}
