/*
 * Carries per-request lookup data (environment, cloud, node, service, consumer, scope) and
 * Properties keyed by class; SCM's default getConfiguration(Context, Properties, Class) adds
 * Properties here only when all three arguments are non-null.
 */
package com.miroro.platform.scm.client.context;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 *    Context holds all the information related to a request
 */


public interface Context {

	public String getEnvironment();
	public String getCloudEnvironment();
	@Deprecated 
	public void setEnvironment(String env);
	
	public String getCloudDc();
	public String getCloud();
	public String getNode();
	public String getVersion();
	public String getScopeTemplate();
	public void setScopeParameter(String key, String value);
	public String getService();
	public void setService(String service);
	public String getConsumer();
	public String getScope();
	public String getScopePath();
	
	public void addContextProperties(Class<?> c, Properties p);
	public void addProviderContextProperties(Class<?> c, Properties p);
	/**
	 * The map's list type lets one class hold several Properties sets, unlike ProviderContext's
	 * single Properties per class.
	 */
	public Map<Class<?>, List<Properties> > getContextProperties();
	public List<Properties> getContextProperties(Class<?> type);
}
