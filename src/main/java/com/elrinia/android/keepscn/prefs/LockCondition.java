/*
 * The string values stored under each app's lock-condition preference; DO_NOT_LOCK is never
 * stored, since setting it removes the key.
 */
package com.elrinia.android.keepscn.prefs;

public interface LockCondition {
    public static final String LOCK_ALWAYS = "LOCK_ALWAYS";
    public static final String LOCK_ONLY_IF_FACE_DETECTED = "LOCK_ONLY_IF_FACE_DETECTED";
    public static final String DO_NOT_LOCK = "DO_NOT_LOCK";
    
}
