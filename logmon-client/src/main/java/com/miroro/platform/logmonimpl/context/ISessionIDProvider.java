package com.miroro.platform.logmonimpl.context;

/**
 * An interface that provides the session id for the current execution context
 */
public interface ISessionIDProvider {
	/**
	 * @return The session id of the request
	 */
	public String getSessionID(); 
		
	
	/**
	 * @return The request id which is used for tracking
	 */
	public String getRequestID();
}
