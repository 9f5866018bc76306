/*
 * Marks a static preference-migration method; RUNTIME retention lets PreferencesUpdater find it by
 * reflection, keyed by id.
 */
package com.elrinia.android.keepscn.prefs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface PreferencesUpdate {
	String id();
}
