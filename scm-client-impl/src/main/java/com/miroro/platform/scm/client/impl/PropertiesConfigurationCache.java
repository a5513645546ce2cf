/*
 * Keeps ConfigurationImpl instances in a Guava cache keyed by context, config name and lookup
 * order, and accumulates the service names of every context put into it. put stamps each
 * configuration's cache time, so TTL expiry in ConfigurationImpl counts from insertion.
 * getExpiredConfigs scans for entries past their TTL or flagged, and expireAll flags every entry
 * with a given name. Neither removes entries; only clear or the asMap view do.
 */
package com.miroro.platform.scm.client.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.impl.BaseContext;
import com.miroro.platform.services.scm.dto.Change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of configurations keyed by context, config name and lookup
 * order
 * 
 */
public class PropertiesConfigurationCache {
	private Cache<CacheKey, ConfigurationImpl> cache;
	private Set<String> services;

	public PropertiesConfigurationCache() {
		// No size or time limits are set, so the cache itself never evicts.
		cache = CacheBuilder.newBuilder().build();
		// A concurrent set, so put can add names while getCachedServices copies them.
		services = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	}

	public ConfigurationImpl get(Context context, String configName, LookupOrder lookupOrder) {
		CacheKey key = new CacheKey(context, configName, lookupOrder);
		return cache.getIfPresent(key);
	}

	/**
	 * The context is cast to BaseContext, so any other Context implementation fails here with a
	 * ClassCastException. Service names are only ever added.
	 */
	public void put(Context context, String configName, ConfigurationImpl configuration, LookupOrder lookupOrder) {
		CacheKey key = new CacheKey(context, configName, lookupOrder);
		configuration.markCacheTimestamp();
		if (context != null) {
			List<String> serviceNames = ((BaseContext) context).getServiceNames();
			if (serviceNames != null) {
				services.addAll(serviceNames);
			}
		}
		cache.put(key, configuration);
	}

	/**
	 * A null name returns an empty list; otherwise every entry with that name is flagged and
	 * returned, whatever its context or lookup order, and left in the cache.
	 */
	public List<ConfigurationImpl> expireAll(String configName) {
		List<ConfigurationImpl> expiredConfigs = new ArrayList<>();
		if (configName == null) {
			return expiredConfigs;
		}
		Map<CacheKey, ConfigurationImpl> cacheMap = cache.asMap();
		for (Map.Entry<CacheKey, ConfigurationImpl> entry : cacheMap.entrySet()) {
			if (configName.equals(entry.getKey().getConfigName())) {
				expiredConfigs.add(entry.getValue());
				entry.getValue().expire();
			}
		}
		return expiredConfigs;
	}

	/**
	 * Only collects; callers must refresh or remove the returned configurations themselves.
	 */
	public List<ConfigurationImpl> getExpiredConfigs() {
		List<ConfigurationImpl> expiredConfigs = new ArrayList<>();
		ConfigurationImpl config;
		Map<CacheKey, ConfigurationImpl> cacheMap = cache.asMap();
		for (Map.Entry<CacheKey, ConfigurationImpl> entry : cacheMap.entrySet()) {
			config = entry.getValue();
			if (config.isExpired()) {
				expiredConfigs.add(config);
			}
		}
		return expiredConfigs;
	}

	public List<String> getCachedServices() {
		return new ArrayList<String>(services);
	}

	public long size() {
		return cache.size();
	}

	/**
	 * Does not reset the recorded service names.
	 */
	public void clear() {
		cache.invalidateAll();
	}

	/**
	 * Prints a forced summary for each matching entry, bypassing the configured print switches.
	 */
	public void logConfig(Change change) {
		Map<CacheKey, ConfigurationImpl> cacheMap = cache.asMap();
		for (Map.Entry<CacheKey, ConfigurationImpl> entry : cacheMap.entrySet()) {
			CacheKey key = entry.getKey();

			// A null service or config name in the change matches everything. The service name is
			// compared with the context consumer; a null context has none.
			if ((change.getServiceName() != null && (key.getContext() == null || !change.getServiceName().equals(key.getContext().getConsumer())))
					|| (change.getConfigName() != null && !change.getConfigName().equals(key.getConfigName()))) {
				continue;
			}
			if (entry.getValue() != null) {
				entry.getValue().printSummary(true);
			}
		}
	}

	/**
	 * Live view: removals or puts through it change the cache, and puts through it skip the
	 * timestamp and service bookkeeping in put.
	 */
	public Map<CacheKey, ConfigurationImpl> asMap() {
		return cache.asMap();
	}
}
