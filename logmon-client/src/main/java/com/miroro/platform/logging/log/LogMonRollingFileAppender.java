/*
 * A log4j rolling file appender whose overrides discard every event: append and doAppend do
 * nothing, close releases nothing, and the threshold checks report FATAL yet never match.
 */
package com.miroro.platform.logging.log;

import org.apache.log4j.Appender;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class LogMonRollingFileAppender extends RollingFileAppender implements Appender {
	
	public void close() { }
	
	public boolean requiresLayout() {
		return false;
	}
	
	public Priority getThreshold() {
		return Priority.FATAL;
	}
	
	public boolean isAsSevereAsThreshold(final Priority priority) {
		return false;
	}
	
	@Override
	public void append(final LoggingEvent event) { }

	@Override
	public void doAppend(final LoggingEvent event) { }

}
