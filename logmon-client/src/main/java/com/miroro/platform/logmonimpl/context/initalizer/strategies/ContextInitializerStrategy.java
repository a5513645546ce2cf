package com.miroro.platform.logmonimpl.context.initalizer.strategies;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

/**
 * Discovers the identity of the running application and hands it to the context.
 */
public interface ContextInitializerStrategy {

	/**
	 * @return true when it applies and environment, data center, host, app name and app version
	 *         are all known and set on the context
	 */
	boolean initializeContext(GlobalLogMonContext context);
}
