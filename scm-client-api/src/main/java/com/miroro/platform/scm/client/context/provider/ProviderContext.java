/*
 * Holds Properties keyed by class for ContextProvider.process to fill from an HttpServletRequest;
 * each class maps to one Properties object.
 */
package com.miroro.platform.scm.client.context.provider;

import java.util.Map;
import java.util.Properties;

/**
 * Provider for the context for a consumer.
 */
public interface ProviderContext {

	public void addProviderContextProperties(Class<?> key, Properties p);

	public Map<Class<?>, Properties> getProviderContextProperties();

	public Properties getProviderContextProperties(Class<?> key);

}
