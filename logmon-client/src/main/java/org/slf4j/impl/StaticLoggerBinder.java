package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

import com.miroro.platform.logmonimpl.slf4j.LogmonLoggerFactory;

/**
 * The SLF4J 1.7 binding: SLF4J loggers are logmon loggers.
 */
public final class StaticLoggerBinder implements LoggerFactoryBinder {

	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	/**
	 * The SLF4J API version this binding is compiled against.
	 */
	public static String REQUESTED_API_VERSION = "1.6.99";

	private final ILoggerFactory loggerFactory = new LogmonLoggerFactory();

	private StaticLoggerBinder() {
	}

	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	@Override
	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	@Override
	public String getLoggerFactoryClassStr() {
		return LogmonLoggerFactory.class.getName();
	}
}
