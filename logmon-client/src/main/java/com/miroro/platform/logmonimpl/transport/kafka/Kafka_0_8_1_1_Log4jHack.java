/*
 * Routes log4j events from the "kafka.producer" logger into the internal logger. init attaches one
 * instance of this appender, and append maps error and fatal events, plus two kinds of warning
 * recognised by their message prefix, to internal error codes.
 */
package com.miroro.platform.logmonimpl.transport.kafka;

import com.miroro.platform.logmonimpl.context.InternalLogger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Redirects the kafka producer's log4j warnings and errors to the internal logger.
 */
public class Kafka_0_8_1_1_Log4jHack extends AppenderSkeleton {
	/**
	 * Read and set only inside the synchronized init, so repeated or concurrent calls add the
	 * appender once.
	 */
	private static boolean initialized = false;
	
	@Override
	public void close() {
		
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	public static synchronized void init() {
		if (initialized) return;
		initialized = true;
		
		Logger log4j_logger = Logger.getLogger("kafka.producer");
		// With the level at WARN, log4j drops info and debug events before they reach append.
		log4j_logger.setLevel(Level.WARN);
		log4j_logger.addAppender(new Kafka_0_8_1_1_Log4jHack());
	}	
	
	@Override
	protected void append(LoggingEvent event) {
		// Events logged without an exception have no throwable information, so th stays null for
		// them.
		Throwable th = event.getThrowableInformation() == null ? null : event.getThrowableInformation().getThrowable();
		if ((event.getLevel() == Level.ERROR) || (event.getLevel() == Level.FATAL)) {
			if (th != null) {
				InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_ERROR, 
					"{0}; thread={1}", th, event.getRenderedMessage(), event.getThreadName());
			} else {
				InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_ERROR, 
					"{0}; thread={1}", event.getRenderedMessage(), event.getThreadName());
			}
		} else if (event.getLevel() == Level.WARN) {
			final String msg = event.getRenderedMessage();
			// Warnings that start with neither prefix are ignored.
			if (msg.startsWith("Produce request with correlation id")) {
				InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_BROKER_ERROR, 
					"{0}", event.getRenderedMessage());
			} else if (msg.startsWith("Failed to send producer request with correlation id")) {
				InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_CONNECTION_ERROR, 
					"{0}", event.getRenderedMessage(), th);
			}
		}
	}
}
