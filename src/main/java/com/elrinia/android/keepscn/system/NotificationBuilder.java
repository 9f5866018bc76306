package com.elrinia.android.keepscn.system;

import android.app.Notification;

/**
 * Builds the notifications the app posts: a dismissable advertisement, plus ongoing notifications
 * for face detection, device charging and a running app.
 */
public interface NotificationBuilder {

    /**
     * Builds notification of screen manager advertising.
     * @return notification object.
     */
    public Notification buildSMAdvertisementNotification();

    /**
     * Builds notification of detecting faces service running.
     * @return notification object.
     */
    public Notification buildDetectingFacesNotification();

    /**
     * Builds notification of device charging service running.
     * @return notification object.
     */
    public Notification buildDeviceIsChargingNotification();

    /**
     * Builds notification of app running service running.
     * @param appLabel app label text to display in notification
     * @param appIconResource application icon resource id
     * @param notificationTime notification time in System.currentTimeMillis() format
     * @return notification object
     */
    public Notification buildAppIsRunningNotification(int appIconResource, long notificationTime, String appLabel);
}
