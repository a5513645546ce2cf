/*
 * Snapshot of one typed configuration fetch held in TypedConfigurationCache: it takes the class,
 * object, JSON and resolution list from a TypedConfigFetchResponse and adds a cache timestamp. The
 * timestamp stays zero until TypedConfigurationCache.put calls the package-private
 * markCacheTimestamp. printSummary logs the class, context, resolution order, timestamp and JSON,
 * and toString gives a shorter form built from the context's properties for this class.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.storage.PropertyStoreType;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.util.Date;
import java.util.List;

public class TypedConfigurationImpl<T> {
	
	private static final Logger LOG = LoggerFactory.getLogger(TypedConfigurationImpl.class);
	
	private Context context;
	private Class<T> configClass;
	private String configJson;
	private T configuration;
	private List<PropertyStoreType> clientResolution;
	private long cacheTimestamp;
	
	public TypedConfigurationImpl(Context context, TypedConfigFetchResponse<T> response) {
		this.context = context;
		this.configClass = response.getConfigClass();
		this.configuration = response.getConfiguration();
		// The same list object as the response's, not a copy.
		this.clientResolution = response.getClientResolution();
		this.configJson = response.getConfigJson();
	}
	
	public Class<T> getConfigClass() {
		return configClass;
	}

	public Context getContext() {
		return context;
	}

	public String getConfigJson() {
		return configJson;
	}

	public T getConfiguration() {
		return configuration;
	}

	public long getCacheTimestamp() {
		return cacheTimestamp;
	}

	void markCacheTimestamp() {
		// Wall-clock milliseconds; an unstamped instance prints as the epoch in printSummary.
		cacheTimestamp = System.currentTimeMillis();
	}

	public List<PropertyStoreType> getClientResolution() {
		return clientResolution;
	}

	public void printSummary(boolean forced, boolean printDetailedSummary) {
		// With neither flag set nothing is logged; forced adds the banner lines around the
		// summary.
		if (!forced && !printDetailedSummary) {
			return;
		} 
		StringBuilder sb = new StringBuilder();
		if (forced) {
			sb.append("\n").append("========================= Logging Typed Configuration OnRequest =======================").append("\n");
		}
		sb.append("Typed Configuration summary [").append("\n")
		.append("\tConfig Name : ").append(configClass).append("\n")
		.append("\t").append(context).append("\n")
		.append("\tClient Resolution : ").append(clientResolution).append("\n")
		.append("\tCache Timestamp : ").append(new Date(cacheTimestamp)).append(" (").append(cacheTimestamp).append(")").append("\n");
		if (forced || printDetailedSummary) {
			sb.append("\tConfigJson : ").append(configJson).append("\n");
		}
		sb.append("]");
		if (forced) {
			sb.append("\n").append("=================================================================================").append("\n");
		}
		LOG.info(sb.toString());		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Name : ").append(configClass).append("\n");
		// Calls into context, so it needs a non-null context.
		sb.append("Context Properties : ").append(context.getContextProperties(configClass));
		return sb.toString();
	}
}
