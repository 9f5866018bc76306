/*
 * Builds the app's notifications with NotificationCompat. Only the store-promotion notification is
 * auto-cancelling and opens a URL; the detecting-faces, charging and app-running notifications all
 * go through buildNotification, which makes them ongoing and makes a tap reopen MainActivity.
 * Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so notifications with matching
 * intents share one PendingIntent whose extras are refreshed.
 */
package com.elrinia.android.keepscn.system;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.gui.MainActivity;
import com.elrinia.android.util.PackageUtils;

public class NotificationBuilderImpl implements NotificationBuilder {
    private final Context context;
    private final Resources resources;

    public NotificationBuilderImpl(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Notification buildSMAdvertisementNotification() {
        // ACTION_VIEW on the URL from PackageUtils.getPlayStoreUrl for a fixed package, opened by
        // whatever app handles that URL.
        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(PackageUtils.getPlayStoreUrl("com.elrinia.android.screenmanager")));
        // Auto-cancel removes this notification once tapped, unlike the ongoing ones built below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_keep_scn)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.sm_ad_notification_text))
                .setContentIntent(PendingIntent.getActivity(context, 0, storeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.getNotification();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Notification buildDetectingFacesNotification() {
        return buildNotification(getString(R.string.detecting_faces_notification_title),
                getString(R.string.detecting_faces_notification_text), R.drawable.ic_stat_cam_eye, System.currentTimeMillis());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Notification buildDeviceIsChargingNotification() {
        // Shares its title resource with the app-running notification; only the text differs.
        return buildNotification(getString(R.string.scn_locked_notification_title),
                getString(R.string.device_is_charging_notification_text), R.drawable.ic_stat_keep_scn, System.currentTimeMillis());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Notification buildAppIsRunningNotification(int appIconResource, long notificationTime, String appLabel) {
        // The label is inserted into the resource text with String.format, and the caller's time
        // is used rather than the current time.
        return buildNotification(getString(R.string.scn_locked_notification_title),
                String.format(getString(R.string.app_is_running_notification_text), appLabel), appIconResource, notificationTime);
    }

    /**
     * Common builder for the ongoing notifications: the user cannot swipe them away, and tapping
     * one opens MainActivity.
     */
    private Notification buildNotification(String title, String text, int iconResId, long when) {
        Intent launchActivity = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
        // brings an existing MainActivity to the front instead of stacking another one.
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setOngoing(true)
                .setWhen(when)
                .setSmallIcon(iconResId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, launchActivity, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.getNotification();
    }

    private String getString(int resId) {
        return resources.getString(resId);
    }
}
