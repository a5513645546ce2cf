/*
 * An immutable name with a value of any type, both set once in the constructor.
 */
package com.miroro.platform.logging.client.data;

/**
 * A name and its value.
 */
public class NameValuePair {
	private final String name;
	private final Object value;

	public NameValuePair(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
