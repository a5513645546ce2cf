/*
 * Declares a single callback, finishInitialization, for a context listener to implement.
 */
package com.miroro.platform.logmonimpl.context;

public interface LogMonContextListener {
	void finishInitialization();
}
