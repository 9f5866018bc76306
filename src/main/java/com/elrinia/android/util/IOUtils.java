/*
 * Closes a resource if one is given and swallows its IOException, so a close in cleanup code does
 * not throw it.
 */
package com.elrinia.android.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	private IOUtils() {
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore exception
			}
		}
	}
}
