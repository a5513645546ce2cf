/*
 * Enumerates the available log destinations, pairing each constant with a human-readable display
 * name that getName returns.
 */
package com.miroro.platform.logmon;

public enum LogDestinations implements ILogDestination {
	CAL("Centralized Application Logging");

	private final String m_name;
	private int m_destinationId;

	private LogDestinations(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public int getDestinationId() {
		return m_destinationId;
	}
}
