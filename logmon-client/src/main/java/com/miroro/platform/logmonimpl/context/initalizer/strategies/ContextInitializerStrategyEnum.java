package com.miroro.platform.logmonimpl.context.initalizer.strategies;

import com.miroro.platform.logmonimpl.LogConstants;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.ContextDiscoveryFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The ways of discovering the application's identity, tried in declaration order.
 */
public enum ContextInitializerStrategyEnum {

	/**
	 * A program started with -DrunInEclipse=true: logs go to the console.
	 */
	ECLIPSE(new ContextInitializerStrategy() {
		public boolean initializeContext(GlobalLogMonContext context) {
			return Boolean.getBoolean(LogConstants.RUN_IN_ECLIPSE) && initializeFromDiscovery(context);
		}
	}),

	/**
	 * A web application whose servlet context has been handed to the context.
	 */
	WAR_WEB_APP(new ContextInitializerStrategy() {
		public boolean initializeContext(GlobalLogMonContext context) {
			return GlobalLogMonContext.getServletContext() != null && initializeFromDiscovery(context);
		}
	});

	private final ContextInitializerStrategy strategy;

	private ContextInitializerStrategyEnum(ContextInitializerStrategy strategy) {
		this.strategy = strategy;
	}

	public ContextInitializerStrategy getStrategy() {
		return strategy;
	}

	/**
	 * Takes the identity from the configuration client's context discovery (the
	 * com.miroro.platform.config.* system properties; the data center from runOnCloudDc or
	 * runOnDataCenter) and the local host name.
	 */
	private static boolean initializeFromDiscovery(GlobalLogMonContext context) {
		ContextDiscovery discovery = ContextDiscoveryFactory.getContextDiscovery();
		String dataCenter = discovery.getCloudDc() != null ? discovery.getCloudDc()
				: System.getProperty(LogConstants.RUN_ON_DataCenter);
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = discovery.getNode();
		}
		if (discovery.getEnvironment() == null || dataCenter == null || host == null
				|| discovery.getAppName() == null || discovery.getAppVersion() == null) {
			return false;
		}
		context.setEnvironment(discovery.getEnvironment());
		context.setDataCenter(dataCenter);
		context.setHostName(host);
		context.setAppId(discovery.getAppName());
		context.setAppVersion(discovery.getAppVersion());
		return true;
	}
}
