/*
 * Servlet context listener that, when the web application's context is destroyed, calls shutdown
 * on every AsyncBatchExecutor in the static list that each executor's constructor adds itself to.
 */
package com.miroro.platform.services.scm.framework.async;

import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AsyncBatchExecutorShutdownListener implements
		ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) { // Nothing to do
																// here

	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		List<AsyncBatchExecutor> executors = AsyncBatchExecutor.getAllExecutors();
		for (AsyncBatchExecutor executor : executors) {
			executor.shutdown();
		}

	}

}
