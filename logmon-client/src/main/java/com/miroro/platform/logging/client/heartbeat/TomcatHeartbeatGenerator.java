/*
 * Queries the platform MBean server for Tomcat's request-processor and thread-pool MBeans. For
 * each bean found, it logs one TOMCAT heartbeat with the listed attributes as strings. generate()
 * runs the two queries in turn, and logBeans does the per-bean work for both.
 */
package com.miroro.platform.logging.client.heartbeat;

import com.miroro.platform.logging.client.type.HeartBeatLogger;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Logs the request-processor and thread-pool statistics that Tomcat publishes as MBeans.
 */
@Deprecated
public class TomcatHeartbeatGenerator implements Generator {

	/**
	 * Each name must exist on every matching MBean; otherwise getAttribute throws and logBeans
	 * fails.
	 */
	private static final String[] REQUEST_ATTRIBUTES = { "requestCount", "errorCount", "processingTime",
			"maxTime", "bytesReceived", "bytesSent" };

	private static final String[] THREAD_POOL_ATTRIBUTES = { "currentThreadCount", "currentThreadsBusy",
			"maxThreads" };

	@Override
	@Deprecated
	public void generate() {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Domain wildcard "*", so matching beans are found whatever domain the server registered
		// them under.
		logBeans(server, "*:type=GlobalRequestProcessor,*", "REQUEST", REQUEST_ATTRIBUTES);
		logBeans(server, "*:type=ThreadPool,*", "THREADPOOL", THREAD_POOL_ATTRIBUTES);
	}

	private void logBeans(MBeanServer server, String query, String category, String[] attributes) {
		try {
			// With no matching beans, the loop does nothing and no heartbeat is logged.
			for (ObjectName name : server.queryNames(new ObjectName(query), null)) {
				Map<String, String> values = new HashMap<String, String>();
				for (String attribute : attributes) {
					// String.valueOf turns a null attribute into the text "null" instead of
					// failing.
					values.put(attribute, String.valueOf(server.getAttribute(name, attribute)));
				}
				// The quotes Tomcat puts around names such as a connector name are stripped. A
				// bean with no "name" key would make replace throw a NullPointerException.
				HeartBeatLogger.logHeartBeat("TOMCAT", category, name.getKeyProperty("name").replace("\"", ""),
						values);
			}
		} catch (Exception e) {
			// Any failure, on any bean, ends the whole query. Beans after the failing one are not
			// logged, and the exception reaches generate()'s caller.
			throw new IllegalStateException("Cannot read the Tomcat MBeans " + query, e);
		}
	}
}
