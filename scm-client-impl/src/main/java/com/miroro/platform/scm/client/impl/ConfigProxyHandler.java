/*
 * Answers calls on a proxy of a configuration class from values held in memory. The constructor
 * runs processBean, which visits the class's public methods, maps each one to a property name
 * through TypeUtil, and stores a value taken from the Configuration, or else from the method's
 * default. For a primitive return type with no declared default, that default is TypeUtil's
 * primitive default. invoke only returns the stored value and makes no lookup per call. Changes in
 * the Configuration reach the proxy only after refreshProxy re-resolves every stored value.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.annotation.CCMIgnore;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The Handler used by SCM to handle the calls to all the methods of SCM Config
 * annotated configurations.
 */
public class ConfigProxyHandler implements InvocationHandler {

	private static final Logger LOG = LoggerFactory
			.getLogger(ConfigProxyHandler.class);

	private Class<?> configClass = null;
	
	private Configuration configuration = null;

	/**
	 * Filled only by processBean during construction; refreshProxy then updates the values in
	 * place and never adds or removes keys.
	 */
	private Map<Method, MethodMetadata> methodMap = new HashMap<Method, MethodMetadata>();

	public ConfigProxyHandler(Class<?> configClass, Configuration configuration) {
		this.configClass = configClass;
		this.configuration = configuration;
		processBean();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		MethodMetadata metadata = methodMap.get(method);
		// A method with no mapping cannot return null for a primitive non-void type, because the
		// proxy would fail to unbox it, so it fails here with the method named; any other method
		// logs and returns null.
		if (metadata == null) {
			if(!method.getReturnType().equals(void.class) &&
					method.getReturnType().isPrimitive()) {
				throw new NullPointerException("Method is not valid to be resolved using CCM with primitive return type : "
						+ (method));
			}
			
			LOG.error("No mapping found for method : {}", method);
			return null;
		}

		// A null stored for a primitive return type would fail on unboxing, so it is reported here
		// together with the method.
		if (metadata.value == null && method.getReturnType().isPrimitive()) {
			throw new NullPointerException("Nulll value resolved for a non-default method (with primitive return type) : "
					+ (method));
		}

		return metadata.value;
	}

	/**
	 * Resolve the configuration value from {@link Configuration} for all property methods again and set it.
	 */
	public void refreshProxy() {
		Object ccmValue = null;
		MethodMetadata metadata = null;

		for (Map.Entry<Method, MethodMetadata> entry : methodMap.entrySet()) {
			metadata = entry.getValue();

			try {
				ccmValue = TypeUtil.getValue(configuration,
						metadata.propertyName, entry.getKey());

				// The order is configuration value, then default, then null; setting null
				// explicitly clears a value left from an earlier resolution.
				if (ccmValue != null) {
					metadata.value = ccmValue;
					continue;
				}

				if (metadata.defaultValue != null) {
					metadata.value = metadata.defaultValue;
					continue;
				}

				metadata.value = null;
			} catch (Exception ex) {
				// If resolution fails, the earlier value stays, because no assignment was made for
				// this method.
				LOG.error(ex,
						"Error while refreshing data for configClass : {}, method : {}",
						configClass, entry.getKey());
			}
		}
	}

	private void processBean() {
		try {
			// getMethods also returns inherited public methods, for example those of Object; any
			// method without a property name is skipped below.
			Method[] methods = configClass.getMethods();
			for (Method method : methods) {

				method.setAccessible(true);

				if (method.getAnnotation(CCMIgnore.class) != null) {
					continue;
				}

				String propertyName = TypeUtil.getPropertyName(method);
				if (propertyName == null) {
					continue;
				}
				
				Object defaultValue = TypeUtil.getDefaultValue(method);
				// An int getter with no declared default, for example, gets TypeUtil's primitive
				// default, so invoke does not see null right after construction.
				if (defaultValue == null && method.getReturnType().isPrimitive()) {
						defaultValue = TypeUtil.getPrimitiveDefault(method.getReturnType());
				}

				MethodMetadata metadata = new MethodMetadata();
				metadata.propertyName = propertyName;
				metadata.defaultValue = defaultValue;

				Object ccmValue = TypeUtil.getValue(configuration,
						metadata.propertyName, method);

				if (ccmValue == null) {
					ccmValue = metadata.defaultValue;
				}
				metadata.value = ccmValue;

				methodMap.put(method, metadata);
			}
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException("Error while processing configClass : "
					+ configClass, ex);
		}
	}

	/**
	 * Per-method state: the property to resolve, its fallback, and the value that invoke currently
	 * returns.
	 */
	private class MethodMetadata {
		String propertyName;
		Object defaultValue;
		Object value;
	}

}
