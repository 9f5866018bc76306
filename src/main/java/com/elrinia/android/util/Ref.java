package com.elrinia.android.util;

/**
 * A holder that lets an inner class hand a value back to the code that made it.
 */
public class Ref<T> {
	private volatile T value;

	public static <T> Ref<T> newRef() {
		return new Ref<T>();
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
