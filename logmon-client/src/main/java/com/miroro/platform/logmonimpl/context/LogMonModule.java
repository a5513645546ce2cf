/*
 * Groups internal message codes by area and fixes three flags per area: whether messages go to the
 * application Logger, whether repeats are throttled, and whether the calling API frame is
 * attached.
 */
package com.miroro.platform.logmonimpl.context;

public enum LogMonModule {

	CONFIGURATION(true, false, false), 
	
	CONTEXT_DISCOVERY(false, false, false), 
	
	CONTEXT_INITIALIZATION(false, false, false), 
	
	TIMER_TASK(false, true ,true),
	
	TIMER(false, false, false), 
	
	BANDWIDTH_CONTROL(false, false, false), 
	
	TRANSACTION_LOGGER(true, true, true), 
	
	API(true, true, true), 

	TRANSPORT_KAFKA_THROTTLED(false, true, false), 
	
	TRANSPORT_KAFKA(false, false, false), 
	
	TRANSPORT_FILE_THROTTLED(false, true, false), 
	
	TRANSPORT_FILE(false, false, false), 
	
	HEARTBEAT_LOGGER(false, false,false), 
	
	INTEGRATION(false, false,false),
	
	METRIC_LOGGING(false,true,false),
	
	METRIC_ANNOTATION_INJECTION(false, false, false), 
	
	METRIC_API_THROTTLED(true,true,true),
	METRIC_API(true,false,true);
	
	public final boolean doForwardToLogs;
	public final boolean doThrottle;
	public final boolean includeAPI;
	
	/**
	 * Arguments run forward, throttle, include-API: TIMER_TASK(false, true, true) is not forwarded
	 * but is throttled; InternalLogger reads includeAPI only for forwarded messages.
	 */
	private LogMonModule(boolean doForwardToLogs, boolean doThrottle, boolean includeAPI) {
		this.doForwardToLogs = doForwardToLogs;
		this.doThrottle = doThrottle;
		this.includeAPI = includeAPI;
	}

}
