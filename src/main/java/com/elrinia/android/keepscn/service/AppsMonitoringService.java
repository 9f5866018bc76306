package com.elrinia.android.keepscn.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.elrinia.android.keepscn.KeepScnApplication;
import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.phone.PhoneState;
import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.system.AppManager;
import com.elrinia.android.keepscn.system.NotificationBuilder;
import com.elrinia.android.keepscn.system.PowerManager;
import com.elrinia.android.keepscn.system.ScreenFacingDeterminer;
import com.elrinia.android.keepscn.util.KeepScnUtils;
import com.elrinia.android.log.Log;
import com.elrinia.android.service.ForegroundService;
import com.elrinia.android.util.AlarmUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that monitors applications with an {@link AppsMonitoringServiceThread} handler thread
 * while the screen is on, and can turn the screen off using the proximity sensor.
 * <p/>
 * Checks if phone is in call and if it is - screen is not turning off.
 */
public class AppsMonitoringService extends Service implements ForegroundService {

    public static final String SERVICE_STARTED_BROADCAST_ACTION =
            "com.elrinia.android.keepscn.action.APPS_MONITORING_SVC_STARTED";
    public static final String SERVICE_STOPPED_BROADCAST_ACTION =
            "com.elrinia.android.keepscn.action.APPS_MONITORING_SVC_STOPPED";
    public static final String EXTRA_STOP_SELF = "stopSelf";

    /**
     * Tag used for logging
     */
    private static final String TAG = AppsMonitoringService.class.getSimpleName();

    /**
     * {@link Handler} needed to show toasts from this class
     */
    private Handler handler;

    private SensorManager sensorManager;
    private KeyguardManager kgManager;
    private NotificationManager notificationManager;

    private PreferencesManager preferences;
    private PreferencesManager.PreferenceChangeListener preferencesChangeListener;
    private ScreenFacingDeterminer screenFacingDeterminer;
    private ScreenFacingDeterminer.ScreenFacing screenFacing;
    private AppManager appManager;
    private AppsMonitoringServiceThread handlerThread;
    private PowerManager powerManager;
    private NotificationBuilder notificationBuilder;
    private BroadcastReceiver screenStateReceiver;
    private ConfigChangeReceiver cfgChangeReceiver;
    private ProximitySensorListener proximitySensorListener;

    private boolean started;

    public AppsMonitoringService() {
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

        // Created on the main thread in onCreate, so runnables posted to it, such as toasts and
        // lockNow, run on the main thread even when posted from the handler thread or a Timer.
        handler = new Handler();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        kgManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        preferences = PreferencesManager.getInstance();

        appManager = getKeepScnApplication().getAppManager();
        powerManager = getKeepScnApplication().getPowerManager();
        notificationBuilder = getKeepScnApplication().getNotificationBuilder();
        screenFacingDeterminer = getKeepScnApplication().getScreenFacingDeterminer();

        screenStateReceiver = new ScreenStateReceiver();
        registerReceiver(screenStateReceiver, createScreenStateIntentFilter());

        cfgChangeReceiver = new ConfigChangeReceiver();
        registerReceiver(
                cfgChangeReceiver,
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        );

        // The instance is kept in a field so onDestroy can unregister the same listener.
        preferences.registerPreferenceChangeListener(
                preferencesChangeListener = new PreferenceChangeListenerImpl()
        );
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        preferences.unregisterPreferenceChangeListener(preferencesChangeListener);

        unregisterReceiver(screenStateReceiver);
        unregisterReceiver(cfgChangeReceiver);

        // The receivers and the preference listener are removed first, so no screen or preference
        // event can start the thread or the sensor again after this stop.
        stopMonitoring();

        sendBroadcast(new Intent(SERVICE_STOPPED_BROADCAST_ACTION));
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start command received.");

        // Only the first start command starts monitoring. A later command with EXTRA_STOP_SELF
        // stops the service, and one without it does nothing.
        synchronized (this) {
            if (!started) {

                // When the screen is off, monitoring waits for a screen-on or user-present
                // broadcast.
                if (powerManager.isScreenOn()) {
                    startMonitoring();
                }

                sendBroadcast(new Intent(SERVICE_STARTED_BROADCAST_ACTION));
                // This is set after the broadcast, so SERVICE_STARTED_BROADCAST_ACTION is sent
                // once per instance.
                started = true;
            } else if (intent.getBooleanExtra(EXTRA_STOP_SELF, false)) {
                Log.d(TAG, "Stop self requested.");
                stopSelf();
            }

            // START_STICKY asks the system to recreate the service if it is killed.
            return START_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopMonitoring();
        // The 1500 argument delays the next start of the service after its task is removed.
        AlarmUtils.scheduleAppsMonitoringService(getApplicationContext(), 1500);
    }

    @Override
    public void showToast(final int message, final int duration) {
        handler.post(new Runnable() {

            /*
             * (non-Javadoc)
             * @see java.lang.Runnable#run()
             */
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    @Override
    public void notify(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }

    @Override
    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    @Override
    public void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * Starts monitoring.
     */
    private void startMonitoring() {
        // Screen-on and user-present can both call this in a row. The thread and the proximity
        // listener are created only when they are null.
        synchronized (this) {

            if (preferences.isTurnScnOffUsingProximitySensorEnabled()) {

                // screenFacing is null until the first facing callback. isTurnScnOffDisabled
                // treats null as not facing down.
                if (preferences.isTurningScnOffDisabledWhenFacingDown()) {
                    startScreenFacingDeterminer();
                }

                if (!isTurnScnOffDisabled()) {
                    registerProximitySensorListener();
                }
            }

            startHandlerThread();

            if (KeepScnUtils.needToShowSmAd(this)) {

                // Notification id 1000 is posted here. The shown flag is set right after it.
                notificationManager.notify(1000, notificationBuilder.buildSMAdvertisementNotification());
                preferences.setSmAdvertisementNotificationShown(true);
            }
        }
    }

    /**
     * Stops monitoring.
     */
    private void stopMonitoring() {
        synchronized (this) {
            // join blocks the caller until the thread has quit. An interrupt is ignored and the
            // reference is still cleared.
            stopHandlerThread();
            stopScreenFacingDeterminer();
            unregisterProximitySensorListener();
        }
    }

    /**
     * Starts the {@link AppsMonitoringServiceThread} if it isn't running yet.
     */
    private void startHandlerThread() {

        if (handlerThread == null) {

            handlerThread = new AppsMonitoringServiceThread(
                    appManager,
                    powerManager,
                    preferences,
                    notificationBuilder,
                    this
            );

            handlerThread.start();
        }
    }

    /**
     * Stops {@link AppsMonitoringServiceThread}.
     */
    private void stopHandlerThread() {

        if (handlerThread != null) {
            handlerThread.quit();
            try {
                handlerThread.join();
            } catch (InterruptedException e) {
                // ignore exception
            }

            // A finished Thread cannot be started again, so the next startHandlerThread builds a
            // new one.
            handlerThread = null;
        }
    }

    /**
     * Registers the proximity sensor listener, which turns the screen off, if it isn't registered
     * yet and the device has a proximity sensor.
     */
    private void registerProximitySensorListener() {

        // This keeps the listener from being registered twice with the sensor manager.
        if (proximitySensorListener != null) {
            return;
        }

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Without a proximity sensor nothing is registered. The field stays null, so each update
        // tries again.
        if (sensor != null) {

            Log.d(TAG, "Found proximity sensor: " + sensor.getName());

            sensorManager.registerListener(
                    proximitySensorListener = new ProximitySensorListener(),
                    sensor,
                    SensorManager.SENSOR_DELAY_NORMAL
            );

            Log.d(TAG, "Registered proximity sensor listener.");
        }
    }

    /**
     * Stops using proximity sensor.
     */
    private void unregisterProximitySensorListener() {

        if (proximitySensorListener != null) {
            sensorManager.unregisterListener(proximitySensorListener);
            // A lock still pending is cancelled, so the screen is not locked after monitoring stops.
            if (proximitySensorListener.timer != null) {
                proximitySensorListener.timer.cancel();
            }
            // Cleared so the next registration creates a listener with no timer pending.
            proximitySensorListener = null;

            Log.d(TAG, "Unregistered proximity sensor listener.");
        }
    }

    /**
     * Registers the proximity sensor listener if turning the screen off with it is enabled and not
     * disabled by the current screen state, otherwise unregisters it.
     *
     * @see #registerProximitySensorListener()
     */
    private void updateProximitySensorListener() {
        // Called on facing, orientation and preference changes to bring the listener in line with
        // the current state.
        if (preferences.isTurnScnOffUsingProximitySensorEnabled() && !isTurnScnOffDisabled()) {
            registerProximitySensorListener();
        } else {
            unregisterProximitySensorListener();
        }
    }

    /**
     * Starts watching for phone position (facing up or down). Uses {@link ScreenFacingDeterminer}
     * to check if screen is facing down or up.
     */
    private void startScreenFacingDeterminer() {

        screenFacingDeterminer.start(
                new ScreenFacingDeterminer.ScreenFacingListener() {

                    @Override
                    public void onScreenFacingChanged(ScreenFacingDeterminer.ScreenFacing screenFacing) {
                        AppsMonitoringService.this.screenFacing = screenFacing;

                        // The field is updated before the re-check, so isTurnScnOffDisabled sees
                        // the new facing.
                        updateProximitySensorListener();
                    }
                });

        Log.d(TAG, "Started screen facing determiner.");
    }

    /**
     * Stops watching for phone position (facing up or down)
     */
    private void stopScreenFacingDeterminer() {
        screenFacingDeterminer.stop();
        // Reset so a stale DOWN value cannot keep turning the screen off disabled after the
        // determiner stops.
        screenFacing = null;

        Log.d(TAG, "Stopped screen facing determiner.");
    }

    /**
     * @return Returns true if turning the screen off is disabled by the current screen state
     * (facing down, or orientation (portrait or landscape))
     */
    private boolean isTurnScnOffDisabled() {

        // The result is true when any enabled condition holds. Orientation is checked only when
        // facing down does not already disable it.
        boolean disabled = false;

        // check if disabled on facing down
        if (preferences.isTurningScnOffDisabledWhenFacingDown()
                && ScreenFacingDeterminer.ScreenFacing.DOWN == screenFacing) {

            disabled = true;
        }

        // check if disabled on portrait/landscape
        else {

            // Any orientation other than portrait or landscape disables nothing.
            int orientation = getResources().getConfiguration().orientation;

            // check portrait
            if (preferences.isTurningScnOffDisabledInPortrait()
                    && Configuration.ORIENTATION_PORTRAIT == orientation) {
                disabled = true;
            }

            // check landscape
            else if (preferences.isTurningScnOffDisabledInLandscape()
                    && Configuration.ORIENTATION_LANDSCAPE == orientation) {
                disabled = true;
            }
        }

        return disabled;
    }

    /**
     * Creates {@link IntentFilter} for {@link ScreenStateReceiver}
     *
     * @return Returns {@link IntentFilter} for capturing screen's state change (on, off, user present events)
     */
    private IntentFilter createScreenStateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        return intentFilter;
    }

    private KeepScnApplication getKeepScnApplication() {
        return (KeepScnApplication) getApplication();
    }

    /* ************************************************************************
     * Inner classes
     * ************************************************************************
     */

    /**
     * Screen's state change receiver (on, off, user present)
     */
    private class ScreenStateReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.d(TAG, "Screen turned on.");
                /*
                 * While the keyguard is shown, monitoring starts once the user is present
                 */
                if (!kgManager.inKeyguardRestrictedInputMode()) {
                    startMonitoring();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG, "Screen turned off.");
                // Screen off stops the thread, the facing determiner and the proximity listener.
                stopMonitoring();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.d(TAG, "User present.");
                startMonitoring();
            }
        }
    }

    /**
     * Configuration change (rotation, etc...) receiver. Android delivers
     * Intent.ACTION_CONFIGURATION_CHANGED only to receivers registered in code, which is why
     * onCreate registers this one.
     */
    public class ConfigChangeReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                Log.d(TAG, "Screen orientation changed");
                updateProximitySensorListener();
            }
        }
    }

    /**
     * Turns the screen off after the configured delay when the sensor value falls to the threshold
     * part of the sensor's maximum range, unless the phone is in call.
     */
    private class ScnTurningOffSensorListener implements SensorEventListener {

        private final float threshold;
        // get phone state object to know if phone is in call
        private final PhoneState phoneState = PhoneState.getInstance();
        Timer timer;

        public ScnTurningOffSensorListener(float threshold) {
            this.threshold = threshold;
        }

        /*
         * (non-Javadoc)
         * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor,
         * int)
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /*
         * (non-Javadoc)
         * @see
         * android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
         */
        @Override
        public void onSensorChanged(SensorEvent event) {

            Sensor sensor = event.sensor;
            float value = event.values[0];

            Log.d(TAG, "New " + sensor.getName() + " value: " + value);

            // For example, a maximum range of 5 and a threshold of 0.2 give 1.0. A reading of 0
            // schedules the lock, and a reading of 5 cancels it.
            float thresholdValue = sensor.getMaximumRange() * threshold;
            Log.d(TAG, "Threshold value: " + thresholdValue);

            if ((value - thresholdValue) <= 0) {

                // don't turn off the screen if we are in call
                if (!phoneState.isInCall() && timer == null) {

                    final int screenOffDelay = preferences.getScreenOffDelay();

                    timer = new Timer();

                    // After the configured delay the screen is locked, then locked again 800 ms
                    // later on the same Timer, so cancelling the timer cancels both.
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    lockNow();
                                }
                            },
                            screenOffDelay
                    );
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    lockNow();
                                }
                            },
                            screenOffDelay + 800
                    );

                    Log.d(
                            TAG,
                            "Scheduled scn off task to be executed after " + screenOffDelay +
                                    " millis."
                    );
                }
            } else if (timer != null) {
                timer.cancel();
                timer = null;
                Log.d(TAG, "Cancelled scn off task.");
            }
        }

        private void lockNow() {
            // Timer tasks run on Timer threads, so the lock and any toast are posted to the
            // main-thread handler.
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                powerManager.lockNow();
                            } catch (SecurityException se) {
                                Log.w(TAG, "Failed to lock screen.", se);
                                Toast.makeText(
                                        getApplicationContext(),
                                        R.string.failed_to_turn_off_the_scn__device_admin_not_owned,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
            );
        }
    }

    /**
     * {@link SensorEventListener} which turns off the screen when the proximity sensor detects
     * something near the device
     */
    private class ProximitySensorListener extends ScnTurningOffSensorListener {

        /**
         * 20% of the sensor's maximum range.
         */
        private static final float THRESHOLD = 0.2f;

        public ProximitySensorListener() {
            super(THRESHOLD);
        }
    }

    private class PreferenceChangeListenerImpl implements PreferencesManager.PreferenceChangeListener {

        @Override
        public void onPreferenceChanged(PreferencesManager prefs, String key) {

            if (PreferencesManager.PREF_TURN_SCN_OFF_USING_PROX_SENSOR.equals(key) ||
                    PreferencesManager.PREF_DISABLE_SCN_TURN_OFF_IN_PORTRAIT.equals(key) ||
                    PreferencesManager.PREF_DISABLE_SCN_TURN_OFF_IN_LANDSCAPE.equals(key) ||
                    PreferencesManager.PREF_DISABLE_SCN_TURN_OFF_WHEN_FACING_DOWN.equals(key)) {

                // Stopping the determiner resets screenFacing to null before the update below, so
                // facing down no longer disables turning the screen off.
                if (PreferencesManager.PREF_DISABLE_SCN_TURN_OFF_WHEN_FACING_DOWN.equals(key) ||
                        PreferencesManager.PREF_TURN_SCN_OFF_USING_PROX_SENSOR.equals(key)) {
                    if (prefs.isTurnScnOffUsingProximitySensorEnabled() &&
                            prefs.isTurningScnOffDisabledWhenFacingDown()) {
                        startScreenFacingDeterminer();
                    } else {
                        stopScreenFacingDeterminer();
                    }
                }

                updateProximitySensorListener();

            } else if (PreferencesManager.PREF_FACE_DETECTION_NR_OF_FAILED_SCANS.equals(key)) {

                // When no handler thread is running, nothing is changed here.
                if (handlerThread != null) {
                    handlerThread.setMaxLives(prefs.getNumberOfFailedScans());
                }

            }
        }
    }
}
