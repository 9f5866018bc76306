package com.elrinia.android.keepscn.system;

/**
 * Thin wrapper over the platform power, battery and screen-lock services. Callers pass the mode
 * strings FULL_LOCK or DIM_LOCK instead of platform wake-lock flags.
 */
public interface PowerManager {

    /**
     * Locks the device screen immediately.
     */
    public void lockNow();

    /**
     * Checks if current screen is on.
     * @return true if screen is on, false - if not.
     */
    public boolean isScreenOn();

    /**
     * Checks if current device is charging or not.
     * @return true if charging, false if not.
     */
    public boolean isCharging();

    /**
     * Creates new wake lock instance according to provided lockMode.
     * @param lockMode "FULL_LOCK" if full lock is requested or "DIM_LOCK" if not.
     * @return new wake lock instance.
     */
    public WakeLock newWakeLock(String lockMode);

    /**
     * Represents wake lock abstraction.
     */
    public static interface WakeLock {
        /**
         * Acquires wake lock.
         */
        public void acquire();

        /**
         * Releases previously acquired wake lock.
         */
        public void release();

        /**
         * Gets wake lock mode. Possible values: FULL_LOCK, DIM_LOCK.
         * @return FULL_LOCK or DIM_LOCK string value.
         */
        public String getLockMode();
    }
}
