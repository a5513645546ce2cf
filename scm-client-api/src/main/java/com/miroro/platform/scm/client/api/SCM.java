package com.miroro.platform.scm.client.api;

import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.scm.client.ConfigType;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeListener;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 *         API public interface.
 */

public interface SCM {

	/**
	 * Creates an empty instance of a context.
	 */
	public Context getNewContext();

	/**
	 * Creates a new instance of a context for the given request.
	 * 
	 * @param request
	 */
	public Context getNewContext(HttpServletRequest request);

	/**
	 * Creates a new instance of a context based on the given context.
	 * 
	 * @param context
	 */
	public Context getNewContext(Context context);

	/**
	 * Returns the default configuration for a new context.
	 */
	public default Configuration getDefaultConfiguration() {
		// The casts are needed: with two bare nulls the call would also match
		// getConfiguration(Context, Properties, Class) and fail to compile as ambiguous.
		return getConfiguration(getNewContext(), (String) null, (LookupOrder) null);
	}

	/**
	 * Returns the default configuration for the given context.
	 * 
	 * @param context
	 */
	public default Configuration getDefaultConfiguration(Context context) {
		// Same casts as above; a null name and null order ask for the default configuration.
		return getConfiguration(context, (String) null, (LookupOrder) null);
	}

	/**
	 * Returns the named configuration for a new context.
	 * 
	 * @param configName
	 */
	public default Configuration getConfiguration(String configName) {
		// A null lookup order is passed on, leaving ordering to the implementing class.
		return getConfiguration(getNewContext(), configName, null);
	}

	/**
	 * Returns the named configuration for the given context.
	 * 
	 * @param context
	 * @param configName
	 */
	public default Configuration getConfiguration(Context context, String configName) {
		return getConfiguration(context, configName, null);
	}

	/**
	 * Returns the named configuration for the given context, fetched as per
	 * the lookup order.
	 * 
	 * @param context
	 * @param configName
	 * @param order
	 */
	public Configuration getConfiguration(Context context, String configName, LookupOrder order);

	/**
	 * Returns the named configuration for the given configuration template.
	 * 
	 * @param configTemplate
	 * @param configName
	 */
	public Configuration getConfiguration(String configTemplate, String configName);

	/**
	 * Returns a configuration for the given template and service. The map of
	 * strings is used to populate the template, like scope parameters.
	 * 
	 * @param configTemplate
	 * @param service
	 * @param scopeParameters
	 */
	public Configuration getConfiguration(String configTemplate, String service, Map<String, String> scopeParameters);

	/**
	 * Returns a specific configuration for the service provider. The context
	 * properties are added to the context for the given type when all
	 * arguments are present.
	 * 
	 * @param context
	 * @param contextProperties
	 * @param type
	 */
	public default <T> T getConfiguration(Context context, Properties contextProperties, Class<T> type) {
		// Properties are attached only when context, properties and type are all non-null;
		// otherwise the lookup still runs with the context unchanged.
		if (context != null && contextProperties != null && type != null)
			context.addContextProperties(type, contextProperties);
		// Always a complex lookup, with no change listener and no lookup order.
		return getConfiguration(context, type, null, ConfigType.COMPLEX, null);
	}

	public default <T> T getConfiguration(Context context, Class<T> type) {
		return getConfiguration(context, type, null, ConfigType.COMPLEX, null);
	}

	public <T> T getConfiguration(Batch batch, Properties contextProperties, Class<T> type);

	public Batch getConfigurations(Context context);

	/**
	 * Returns a specific configuration for the service provider.
	 * 
	 * @param type
	 * @param configType
	 */
	public default <T> T getConfiguration(Class<T> type, ConfigType configType) {
		// A fresh context is created on every call, so context properties added to other contexts
		// are not seen here.
		return getConfiguration(getNewContext(), type, null, configType, null);
	}

	public default <T> T getConfiguration(Context context, Class<T> type, ConfigType configType) {
		return getConfiguration(context, type, null, configType, null);
	}

	/**
	 * Returns a specific configuration for the service provider and lookup
	 * order.
	 * 
	 * @param type
	 * @param configType
	 * @param order
	 */
	public default <T> T getConfiguration(Class<T> type, ConfigType configType, LookupOrder order) {
		return getConfiguration(getNewContext(), type, null, configType, order);
	}

	public default <T> T getConfiguration(Context context, Class<T> type, ConfigType configType, LookupOrder order) {
		return getConfiguration(context, type, null, configType, order);
	}

	/**
	 * All typed overloads end here, passing a null listener unless a caller supplies one.
	 */
	public <T> T getConfiguration(Context context, Class<T> type, ChangeListener listener, ConfigType configType,
			LookupOrder order);

	public void shutdown();
}
