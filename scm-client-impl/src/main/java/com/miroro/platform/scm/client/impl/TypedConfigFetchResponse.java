/*
 * Mutable holder for one typed configuration fetch: the target class, context properties, raw
 * JSON, the deserialized object and the ordered list of property stores used.
 * TypedConfigurationImpl copies all of these except the context properties, sharing the same
 * resolution list.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.storage.PropertyStoreType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TypedConfigFetchResponse<T> {
	
	private Class<T> configClass;
	private Properties contextProperties;
	private String configJson;
	private T configuration;
	private List<PropertyStoreType> clientResolution;
	
	public TypedConfigFetchResponse() {
		// Starts empty; addClientResolution appends in call order, and getClientResolution returns
		// this same list, so later additions are seen by anyone holding it.
		clientResolution = new ArrayList<>(2);
	}
	
	public Properties getContextProperties() {
		return contextProperties;
	}

	public void setContextProperties(Properties contextProperties) {
		this.contextProperties = contextProperties;
	}

	public Class<T> getConfigClass() {
		return configClass;
	}

	public void setConfigClass(Class<T> configClass) {
		this.configClass = configClass;
	}

	public String getConfigJson() {
		return configJson;
	}

	public void setConfigJson(String configJson) {
		this.configJson = configJson;
	}

	public T getConfiguration() {
		return configuration;
	}

	public void setConfiguration(T configuration) {
		this.configuration = configuration;
	}

	public List<PropertyStoreType> getClientResolution() {
		return clientResolution;
	}

	public void addClientResolution(PropertyStoreType resolution) {
		clientResolution.add(resolution);
	}
}
