/*
 * Wraps the platform power, device-policy and battery services behind the PowerManager interface.
 * lockNow goes through DevicePolicyManager, which the platform only allows for an active device
 * admin and otherwise rejects with SecurityException. newWakeLock maps the LockMode string to a
 * platform wake-lock level and wraps the result in WakeLockImpl, which keeps the mode string so
 * callers can read it back.
 */
package com.elrinia.android.keepscn.system;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.elrinia.android.keepscn.prefs.LockMode;

public class PowerManagerImpl implements PowerManager {
    private final Context context;
    private final android.os.PowerManager powerManager;
    private final DevicePolicyManager devicePolicyManager;

    public PowerManagerImpl(Context c) {
        this.context = c;
        this.powerManager = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lockNow() {
        devicePolicyManager.lockNow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScreenOn() {
        return powerManager.isScreenOn();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCharging() {
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // broadcast without leaving a receiver registered.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        // A missing status becomes -1, which matches neither constant, so the result is false.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, e.g. a phone left on the charger at 100% still
        // returns true.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PowerManager.WakeLock newWakeLock(String lockMode) {
        // The mode is converted while the arguments are evaluated, so an unknown mode throws
        // before any wake lock is created.
        return new WakeLockImpl(lockMode, powerManager.newWakeLock(convertToAndroidPowerManagerCode(lockMode),
                "KeepScreenOnWakeLock"));
    }

    @SuppressWarnings("deprecation")
    private int convertToAndroidPowerManagerCode(String lockMode) {
        final int lockModeValue;
        // Only LockMode.FULL and LockMode.DIM are accepted; any other string, including null,
        // gives IllegalArgumentException.
        if (LockMode.FULL.equals(lockMode)) {
            lockModeValue = android.os.PowerManager.FULL_WAKE_LOCK;
        } else if (LockMode.DIM.equals(lockMode)) {
            lockModeValue = android.os.PowerManager.SCREEN_DIM_WAKE_LOCK;
        } else {
            throw new IllegalArgumentException("Unexpected wake lock mode: " + lockMode);
        }
        return lockModeValue;
    }

    /**
     * Adapter that forwards acquire and release to the platform wake lock and keeps the mode
     * string exactly as it was passed in.
     */
    private static class WakeLockImpl implements PowerManager.WakeLock {
        private final String lockMode;
        private final android.os.PowerManager.WakeLock wakeLock;

        private WakeLockImpl(String lockMode, android.os.PowerManager.WakeLock wakeLock) {
            this.lockMode = lockMode;
            this.wakeLock = wakeLock;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getLockMode() {
            return lockMode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void acquire() {
            wakeLock.acquire();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void release() {
            wakeLock.release();
        }
    }
}
