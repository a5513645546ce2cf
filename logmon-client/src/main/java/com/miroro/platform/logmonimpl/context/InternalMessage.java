/*
 * Describes an internal message code: its name, routing and throttling flags, throttling interval
 * and optional String.format pattern.
 */
package com.miroro.platform.logmonimpl.context;

public interface InternalMessage {

	String name();
	boolean includeAPI();
	boolean doForwardToLogs();
	boolean doThrottling();
	void setThrottlingInterval(long ms) ;
	long getThrottlingInterval();
	String formatter();
}
