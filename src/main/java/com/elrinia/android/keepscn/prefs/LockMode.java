/*
 * Lock-mode values; isGlobal treats null as GLOBAL, so an unset per-app mode means the global
 * setting applies.
 */
package com.elrinia.android.keepscn.prefs;

public class LockMode {

    public static final String FULL = "FULL_LOCK";
    public static final String DIM = "DIM_LOCK";
    public static final String GLOBAL = "GLOBAL_LOCK";

    private LockMode() {
    }

    public static boolean isGlobal(String lockMode) {
        return (lockMode == null || GLOBAL.equals(lockMode));
    }
}
