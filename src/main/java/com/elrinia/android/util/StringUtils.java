/*
 * A null-safe check for a string that is null or has length zero.
 */
package com.elrinia.android.util;

public class StringUtils {
	private StringUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
