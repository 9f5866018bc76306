/*
 * Wraps android.util.Log and drops messages below a threshold shared by the whole process; each
 * method compares the threshold with its own priority before it forwards the message.
 */
package com.elrinia.android.log;

/**
 * Writes to android.util.Log the messages at or above the level set (android.util.Log levels).
 */
public class Log {
	/**
	 * Volatile, so a level set on one thread is seen by callers on others. VERBOSE lets every
	 * message through; setLevel(WARN), for example, keeps w and e and drops d and i.
	 */
	private static volatile int level = android.util.Log.VERBOSE;

	private Log() {
	}

	public static void setLevel(int level) {
		Log.level = level;
	}

	public static void d(String tag, String msg) {
		if (level <= android.util.Log.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (level <= android.util.Log.INFO) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (level <= android.util.Log.WARN) {
			android.util.Log.w(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (level <= android.util.Log.ERROR) {
			android.util.Log.e(tag, msg, tr);
		}
	}
}
