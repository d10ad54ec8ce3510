package com.obdalia.gasvisor.api.utils;

/**
 * A value that callbacks declared in a method can read and replace.
 */
public final class ValueHolder<T> {

	/**
	 * There is no synchronization, so read and replace the value on one thread.
	 */
	private T mValue;

	public ValueHolder(T value) {
		mValue = value;
	}

	public T getValue() {
		return mValue;
	}

	public void setValue(T value) {
		mValue = value;
	}
}
