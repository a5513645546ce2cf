/*
 * A log4j filter that accepts every event; in log4j, ACCEPT ends the filter chain for that event.
 */
package com.miroro.platform.logging.log.util;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class CustomFilter extends Filter {

	@Override
	public int decide(final LoggingEvent event) {
		return Filter.ACCEPT;
	}
	
}
