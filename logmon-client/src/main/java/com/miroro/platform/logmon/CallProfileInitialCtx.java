package com.miroro.platform.logmon;

/**
 * Provides the starting point context provider class to be used by the
 * developers
 */
public interface CallProfileInitialCtx {
	/**
	 * nvps is varargs, so a call can start with no LogVars at all.
	 */
	public CallProfileContext callStarted(String callType, String callName,
			LogVar<?>... nvps);
}
