/*
 * Polls the foreground app every six seconds and, from per-app and charging preferences, picks one
 * of four states: idle, charging, app running, or app running with a face check. A new state's
 * actions run only when it differs from the current one by equals, so wake locks and foreground
 * mode change only on transitions. Entering a locking state acquires a new wake lock before
 * dropping the old one and keeps the service in the foreground under one shared notification id.
 * For face-checked apps a face detector reports back through the listener callbacks, which move a
 * lives counter: a face refills it to maxLives, each miss or failure takes one away, and at zero
 * the loop falls back to charging or idle. When the loop ends, notifications are cancelled and the
 * detector and wake lock are released.
 */
package com.elrinia.android.keepscn.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.media.FaceDetector;
import android.os.Build;
import android.widget.Toast;

import com.elrinia.android.keepscn.R;
import com.elrinia.android.keepscn.media.FaceDetection;
import com.elrinia.android.keepscn.media.FaceDetectionListener;
import com.elrinia.android.keepscn.prefs.PreferencesManager;
import com.elrinia.android.keepscn.system.AppManager;
import com.elrinia.android.keepscn.system.NotificationBuilder;
import com.elrinia.android.keepscn.system.PowerManager;
import com.elrinia.android.log.Log;
import com.elrinia.android.service.ForegroundService;

import java.util.concurrent.TimeUnit;

public class AppsMonitoringServiceThread extends Thread implements FaceDetectionListener {

    private static final String TAG = AppsMonitoringServiceThread.class.getSimpleName();

    /**
     * One id is used for every notification and for startForeground, so each new notification
     * replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 1;

    private final AppManager appManager;
    private final PowerManager powerManager;
    private final PreferencesManager preferences;
    private final NotificationBuilder notificationBuilder;
    private final ForegroundService appsMonitoringService;

    /**
     * Starts as the number of failed scans from preferences and can be replaced through
     * setMaxLives; volatile so the loop and the detection callbacks see a new value.
     */
    private volatile int maxLives;
    /**
     * Set by quit() or by an interrupt during the sleep, and checked both by the loop condition
     * and before each sleep.
     */
    private volatile boolean quitRequested;

    /**
     * Misses still tolerated before a face-checked app loses its lock; setLives keeps it at zero
     * or above. With maxLives 3, a face sets it to 3 and three misses give 2, 1, 0, after which
     * the next pass leaves the cam-locked state.
     */
    private volatile int lives = 0;
    private Object livesMonitor = new Object();
    /**
     * Together with faceDetectionFinished, this lets createFaceDetector block until the first
     * detection result arrives.
     */
    private Object faceDetectionMonitor = new Object();
    private boolean faceDetectionFinished;

    /**
     * Null while no detection runs; once created it is reused on every later pass until a release
     * sets it back to null.
     */
    private FaceDetection.FaceDetector faceDetector;
    /**
     * The wake lock currently held, or null; holding one goes together with running as a
     * foreground service.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Starting as idle means an idle result on the first pass equals the current state and runs no
     * actions.
     */
    private State state = new IdleState();

    public AppsMonitoringServiceThread(AppManager appManager, PowerManager powerManager,
            PreferencesManager preferences, NotificationBuilder notificationBuilder,
            ForegroundService appsMonitoringService) {
        super("AppsMonitoringServiceThread");

        this.appManager = appManager;
        this.powerManager = powerManager;
        this.preferences = preferences;
        this.notificationBuilder = notificationBuilder;
        this.appsMonitoringService = appsMonitoringService;

        this.maxLives = preferences.getNumberOfFailedScans();

        // The thread runs at the highest Java priority.
        setPriority(Thread.MAX_PRIORITY);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void run() {
        Log.d(TAG, "Handler thread started.");

        try {
            // The app manager is reset once, before the first poll.
            appManager.reset();

            while (!quitRequested && !isInterrupted()) {
                try {
                    // Detect foreground application
                    String foregroundPackageName = appManager.getForegroundAppPackageName();
                    Log.d(TAG, "Foreground app package name: " + foregroundPackageName);

                    State newState = null;

                    // When no foreground package is reported, the state stays as it is for this
                    // pass.
                    if (foregroundPackageName != null) {
                        if (preferences.isKeepScreenOn(foregroundPackageName)) {
                            // If specific app is in foreground then check face is in front of the
                            // screen
                            if (preferences.isKeepScnOnOnlyIfFaceIsDetected(foregroundPackageName)) {
                                // Start detecting a face
                                createFaceDetector();

                                // On the first pass for this app, createFaceDetector has already
                                // waited for one result, so lives reflects it here; on later
                                // passes the callbacks change lives between polls.
                                if (lives > 0) {
                                    newState =
                                            new AppRunningCamLockedState(preferences.getLockMode(
                                                    foregroundPackageName, true), foregroundPackageName);
                                } else {
                                    // With no lives left the lock is dropped. Only the idle case
                                    // stops the detector; while charging it keeps running, so a
                                    // later face refills lives and the next pass returns to the
                                    // cam-locked state.
                                    newState = chargingOrIdleState();
                                    if (newState instanceof IdleState) {
                                        resetLivesAndReleaseFaceDetector();
                                    }
                                }
                            } else {
                                // No face check is needed for this app, so any running detection
                                // and its count are cleared.
                                resetLivesAndReleaseFaceDetector();

                                newState =
                                        new AppRunningState(preferences.getLockMode(foregroundPackageName, true),
                                                foregroundPackageName);

                            }
                        } else {
                            // The app is not set to keep the screen on, so face checking stops and
                            // only charging can still hold a lock.
                            resetLivesAndReleaseFaceDetector();

                            newState = chargingOrIdleState();
                        }

                        // Equality ignores appStartTime, so staying in the same app with the same
                        // lock mode keeps the original state and its start time. Icon changes of
                        // the cam-locked state are not transitions; the callbacks refresh that
                        // notification.
                        if (!state.equals(newState)) {
                            // Set a new state
                            state = newState;
                            state.executeActions();
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends only this pass; the loop sleeps and tries again.
                    Log.e(TAG, "Unexpected error occured.", e);
                } finally {
                    // After quit() the sleep is skipped, and an interrupt during the sleep also
                    // ends the loop.
                    if (!quitRequested) {
                        try {
                            TimeUnit.SECONDS.sleep(6);
                        } catch (InterruptedException e) {
                            quitRequested = true;
                        }
                    }
                }
            }
        } finally {
            // Cleanup runs even if the loop ends by an error; releasing the wake lock with true
            // also takes the service out of the foreground and removes its notification.
            cancelNotifications();
            resetLivesAndReleaseFaceDetector();
            releaseFaceDetector();
            releaseWakeLock(true);
        }

        Log.d(TAG, "Handler thread stopped.");
    }

    @Override
    public void onFaceDetectionStarted() {
        // Shows the detecting-faces notification under the shared id while detection is in
        // progress.
        appsMonitoringService.notify(NOTIFICATION_ID,
                notificationBuilder.buildDetectingFacesNotification());
    }

    @Override
    public void onFaceDetection(FaceDetector.Face face) {
        // A null face counts as no face found.
        boolean isFaceDetected = face != null;
        Log.d(TAG, "Face detected: " + isFaceDetected);

        // A face refills lives to maxLives; a miss takes one away, and setLives keeps it from
        // going below zero.
        setLives(isFaceDetected ? maxLives : (lives - 1));
        // Run after lives changes so the cam-locked notification is rebuilt with the new icon
        // color.
        refreshNotification();

        // Releases createFaceDetector if it is still waiting for its first result.
        notifyFaceDetectionFinished();
    }

    @Override
    public void onFaceDetectionFailed(Exception e) {
        Log.d(TAG, "Face detection failed.");

        // A failed capture counts as a miss, just like a frame with no face.
        setLives(lives - 1);
        refreshNotification();

        notifyFaceDetectionFinished();

        // Show toast with information
        appsMonitoringService.showToast(R.string.face_detection__failed_to_take_picture,
                Toast.LENGTH_SHORT);
    }

    /**
     * The interrupt breaks the sleep or the detection wait, and the flag stops the loop at its
     * next check.
     */
    public synchronized void quit() {
        this.interrupt();
        this.quitRequested = true;
    }

    /**
     * The current state's notification is posted again, so the cam-locked icon color follows the
     * new limit; a state without a notification leaves the notification area as it is.
     */
    public synchronized void setMaxLives(int maxLives) {
        this.maxLives = maxLives;

        Notification notification = state.getNotification();
        if (notification != null) {
            appsMonitoringService.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Negative values are stored as zero, so a miss at zero lives leaves it at zero.
     */
    private void setLives(int lives) {
        synchronized (livesMonitor) {
            this.lives = lives < 0 ? 0 : lives;
        }
    }

    /**
     * States without a notification, such as idle, cause the shared notification to be cancelled
     * instead.
     */
    private void refreshNotification() {
        Notification notification = state.getNotification();
        if (notification != null) {
            appsMonitoringService.notify(NOTIFICATION_ID, notification);
        } else {
            appsMonitoringService.cancelNotification(NOTIFICATION_ID);
        }
    }

    /**
     * Blocks the monitoring thread until a detection callback calls notifyFaceDetectionFinished,
     * so the first result has already set lives when run() checks it. The flag keeps a result that
     * comes before the wait from being missed. An interrupt just ends the wait early.
     */
    private void waitForTheFaceDetectionToBeFinished() {
        synchronized (faceDetectionMonitor) {
            try {
                while (!faceDetectionFinished) {
                    faceDetectionMonitor.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Setting the flag before notifyAll means a result that comes before the wait starts is not
     * lost.
     */
    private void notifyFaceDetectionFinished() {
        synchronized (faceDetectionMonitor) {
            faceDetectionFinished = true;
            faceDetectionMonitor.notifyAll();
        }
    }

    /**
     * Does nothing when a detector already exists, so only the first call on each face-checked run
     * blocks. The flag is cleared before detection starts, so an early callback is still seen by
     * the wait.
     */
    private void createFaceDetector() {
        if (faceDetector == null) {
            Log.d(TAG, "Creating face detector...");

            faceDetectionFinished = false;
            faceDetector =
                    FaceDetection.createFaceDetector((Context) appsMonitoringService);
            faceDetector.startFaceDetection(this);

            Log.d(TAG, "Face detector created.");

            waitForTheFaceDetectionToBeFinished();
        }
    }

    /**
     * Safe to call repeatedly; after release the next createFaceDetector builds a fresh detector.
     */
    private void releaseFaceDetector() {
        if (faceDetector != null) {
            Log.d(TAG, "Releasing face detector...");

            faceDetector.release();
            faceDetector = null;

            Log.d(TAG, "Face detector released.");
        }
    }

    private void resetLivesAndReleaseFaceDetector() {
        setLives(0);
        releaseFaceDetector();
    }

    /**
     * The new lock is acquired before the old one is released, so no gap without a lock occurs
     * while switching states. Releasing with false keeps the old notification until
     * startForeground replaces it under the same id.
     */
    private Notification obtainWakeLock(LockData lockData) {
        String lockMode = lockData.lockMode;

        // Acquire new wake lock
        Log.d(TAG, "Acquring wake lock of type '" + lockMode + "'...");

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(lockMode);
        wakeLock.acquire();

        Log.d(TAG, "Wake lock acqured.");

        // Only now release old lock
        releaseWakeLock(false);

        this.wakeLock = wakeLock;

        Notification notification = getNotification(lockData);

        // Run as a foreground service
        Log.d(TAG, "Starting foreground...");

        appsMonitoringService.startForeground(NOTIFICATION_ID, notification);

        Log.d(TAG, "Started foreground.");

        return notification;
    }

    /**
     * Does nothing when no lock is held; the flag is passed to stopForeground to choose whether
     * the notification is also removed.
     */
    private void releaseWakeLock(boolean removeNotification) {
        if (wakeLock != null) {
            Log.d(TAG, "Releasing wake lock of type '" + wakeLock.getLockMode() + "'...");

            wakeLock.release();
            wakeLock = null;

            Log.d(TAG, "Wake lock released.");

            // Stop to run as a foreground service
            Log.d(TAG, "Stopping foreground...");

            appsMonitoringService.stopForeground(removeNotification);

            Log.d(TAG, "Stopped foreground.");
        }
    }

    /**
     * Charging keeps the screen on only when both the preference is set and the device is
     * charging; otherwise the result is idle.
     */
    private State chargingOrIdleState() {
        State result;

        if (preferences.isKeepScreenOnWhileCharging() && powerManager.isCharging()) {
            Log.d(TAG, "Device is charging and need to keep screen on while charging.");

            result = new ChargingState(preferences.getChargingLockMode());
        } else {
            result = new IdleState();
        }
        return result;
    }

    private void cancelNotifications() {
        appsMonitoringService.cancelAllNotifications();
    }

    /**
     * Only charging and app-running lock data are accepted; the base LockData class throws.
     */
    private Notification getNotification(LockData lockData) {
        Notification result;
        if (lockData instanceof DeviceIsChargingLockData) {
            result = notificationBuilder.buildDeviceIsChargingNotification();
        } else if (lockData instanceof AppRunningLockData) {
            AppRunningLockData appIsRunningLockData = (AppRunningLockData) lockData;
            result =
                    notificationBuilder.buildAppIsRunningNotification(appIsRunningLockData.iconId,
                            appIsRunningLockData.appStartTime, appIsRunningLockData.appName);
        } else {
            throw new IllegalArgumentException("Unexpected lock data: " + lockData);
        }
        return result;
    }

    /**
     * Base equality compares only the code, so two states of the same kind are equal unless a
     * subclass also compares its fields.
     */
    private abstract class State {
        protected final int code;

        public State(int code) {
            this.code = code;
        }

        public abstract void executeActions();

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o instanceof State) {
                State state = (State) o;
                result = code == state.code;
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            return code;
        }

        public Notification getNotification() {
            return null;
        }
    }

    /**
     * Code 0; entering idle releases any wake lock, leaves the foreground and removes the
     * notification.
     */
    private class IdleState extends State {
        public IdleState() {
            super(0);
        }

        @Override
        public void executeActions() {
            releaseWakeLock(true);
        }
    }

    /**
     * Code 1; two charging states are equal only with the same lock mode, so a changed charging
     * lock mode counts as a new state.
     */
    private class ChargingState extends State {
        private final String lockMode;

        /**
         * Filled by executeActions from the notification passed to startForeground, so refreshes
         * repost the same notification.
         */
        private Notification notification;

        public ChargingState(String lockMode) {
            super(1);
            this.lockMode = lockMode;
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o instanceof ChargingState) {
                ChargingState chargingState = (ChargingState) o;
                result = code == chargingState.code && lockMode.equals(chargingState.lockMode);
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            return code ^ lockMode.hashCode();
        }

        @Override
        public void executeActions() {
            setNotification(obtainWakeLock(new DeviceIsChargingLockData(lockMode)));
        }

        @Override
        public Notification getNotification() {
            return notification;
        }

        private void setNotification(Notification notification) {
            this.notification = notification;
        }
    }

    /**
     * The start time is taken when the state is created and is left out of equals and hashCode, so
     * it survives the repeated polls that produce equal states.
     */
    private abstract class AbstractAppRunningState extends State {
        protected final String lockMode;
        protected final String appPackageName;
        protected final long appStartTime;

        public AbstractAppRunningState(int code, String lockMode, String appPackageName) {
            super(code);

            this.lockMode = lockMode;
            this.appPackageName = appPackageName;

            appStartTime = System.currentTimeMillis();
        }

        @Override
        public boolean equals(Object o) {
            boolean result;
            if (this == o) {
                result = true;
            } else if (o instanceof AbstractAppRunningState) {
                AbstractAppRunningState appRunningState = (AbstractAppRunningState) o;
                result =
                        code == appRunningState.code && lockMode.equals(appRunningState.lockMode)
                                && appPackageName.equals(appRunningState.appPackageName);
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public int hashCode() {
            return code ^ lockMode.hashCode() ^ appPackageName.hashCode();
        }
    }

    /**
     * Code 2; the class check in equals keeps it from matching the cam-locked state even apart
     * from the differing code.
     */
    private class AppRunningState extends AbstractAppRunningState {
        private Notification notification;

        public AppRunningState(String lockMode, String appPackageName) {
            super(2, lockMode, appPackageName);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof AppRunningState && super.equals(o));
        }

        @Override
        public void executeActions() {
            setNotification(obtainWakeLock(new AppRunningLockData(R.drawable.ic_stat_keep_scn,
                    lockMode, appManager.getAppName(appPackageName), appStartTime)));
        }

        @Override
        public Notification getNotification() {
            return notification;
        }

        private void setNotification(Notification notification) {
            this.notification = notification;
        }
    }

    /**
     * Code 3; no notification is stored, and each getNotification call builds one from the current
     * lives, so the icon color follows detection results.
     */
    private class AppRunningCamLockedState extends AbstractAppRunningState {
        public AppRunningCamLockedState(String lockMode, String appPackageName) {
            super(3, lockMode, appPackageName);
        }

        @Override
        public boolean equals(Object o) {
            return this == o || (o instanceof AppRunningCamLockedState && super.equals(o));
        }

        @Override
        public void executeActions() {
            obtainWakeLock(new AppRunningLockData(getIconId(), lockMode,
                    appManager.getAppName(appPackageName), appStartTime));
        }

        @Override
        public Notification getNotification() {
            return AppsMonitoringServiceThread.this.getNotification(new AppRunningLockData(getIconId(), lockMode,
                    appManager.getAppName(appPackageName), appStartTime));
        }

        /**
         * With maxLives 3: lives 3 gives green, 2 gives yellow, and 1 or 0 gives red. The green
         * check comes first, so with maxLives 1 a full count of 1 shows green.
         */
        private int getIconId() {
            int result;
            if (lives >= maxLives) {
                result = R.drawable.ic_stat_keep_scn_green;
            } else if (lives <= 1) {
                result = R.drawable.ic_stat_keep_scn_red;
            } else {
                result = R.drawable.ic_stat_keep_scn_yellow;
            }
            return result;
        }
    }

    /**
     * Holds the wake lock mode; the subclass type decides which notification getNotification
     * builds.
     */
    private static class LockData {
        final String lockMode;

        public LockData(String lockMode) {
            this.lockMode = lockMode;
        }
    }

    private static class DeviceIsChargingLockData extends LockData {
        public DeviceIsChargingLockData(String lockMode) {
            super(lockMode);
        }
    }

    /**
     * Adds what the app-running notification shows: icon, app name and the time the state began.
     */
    private static class AppRunningLockData extends LockData {
        final int iconId;
        final String appName;
        final long appStartTime;

        public AppRunningLockData(int iconId, String lockMode, String appName, long appStartTime) {
            super(lockMode);

            this.iconId = iconId;
            this.appName = appName;
            this.appStartTime = appStartTime;
        }
    }

}
