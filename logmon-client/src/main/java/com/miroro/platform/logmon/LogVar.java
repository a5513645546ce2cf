/*
 * Name-value holder attached to log calls and metric dimensions; the static factories all return
 * the private subclass, which keeps the name and renders itself as name=value.
 */
package com.miroro.platform.logmon;

public abstract class LogVar<T> {
	T m_value;

	public LogVar() {

	}

	public LogVar(T obj) {
		m_value = obj;
	}

	public T getValue() {
		return m_value;
	}

	public void setValue(T v) {
		m_value = v;
	}

	public abstract String getName();

	private static final class LV<T> extends LogVar<T> {
		final String m_name;

		public LV(String name, T val) {
			super(val);
			m_name = name;
		}

		public String getName() {
			return m_name;
		}

		public String toString() {
			return m_name + "=" + m_value;
		}
	}

	public static <X> LogVar<X> with(String name, X value) {
		return new LV<X>(name, value);
	}

	public static <X> LogVar<X> nvp(String name, X value) {
		return new LV<X>(name, value);
	}

	/**
	 * Names the variable after the constant's class simple name and uses the constant name as the
	 * value, so CallProfileContext.Status.FAILED gives Status=FAILED.
	 */
	public static LogVar<String> with(Enum<?> type) {
		return new LV<String>(type.getClass().getSimpleName(), type.name());
	}

	/**
	 * A null array yields none=0; otherwise the name comes from the array's runtime component
	 * type, so passing a String[] of length 3 gives String=3.
	 */
	public static LogVar<Integer> arlength(Object... arr) {
		if (arr == null)
			return new LV<Integer>("none", 0);
		return new LV<Integer>(arr.getClass().getComponentType()
				.getSimpleName(), arr.length);
	}
}
