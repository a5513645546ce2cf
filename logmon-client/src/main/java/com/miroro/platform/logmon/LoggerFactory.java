/*
 * Builds loggers, creating a fresh LoggerImpl on every call, either bound to the given class or
 * unbound.
 */
package com.miroro.platform.logmon;

import com.miroro.platform.logmonimpl.facade.LoggerImpl;

public class LoggerFactory {
	public Logger getLogger(Class<?> clz) {
		return new LoggerImpl(clz);
	}

	public Logger getLogger() {
		return new LoggerImpl();
	}
}
