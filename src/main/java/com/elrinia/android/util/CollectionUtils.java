/*
 * A null-safe emptiness check: a null collection counts as empty.
 */
package com.elrinia.android.util;

import java.util.Collection;

public class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
