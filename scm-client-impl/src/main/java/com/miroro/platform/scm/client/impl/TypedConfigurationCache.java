/*
 * Caches deserialized typed configurations per context and configuration class in a Guava cache
 * bounded by TTL and entry count. put wraps a fetch response in a TypedConfigurationImpl, stamps
 * its cache time and records the context's service names. invalidate removes matching entries and
 * returns them. logConfig prints summaries of entries that match a change's service and config
 * name.
 */
package com.miroro.platform.scm.client.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.impl.BaseContext;
import com.miroro.platform.services.scm.dto.Change;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TypedConfigurationCache {
	private Cache<CacheKey, TypedConfigurationImpl<?>> cache;
	/**
	 * Concurrent set of every service name seen by put; it only grows, since neither expiry,
	 * invalidate nor clear removes names.
	 */
	private Set<String> services = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	
	/*
	 * @Params :
	 * cacheTTL - ttl duration in seconds
	 * maxElements - maximum number of elements to be cached
	 */
	public TypedConfigurationCache(int cacheTTL, long maxElements) {
		// Entries expire cacheTTL seconds after put and are evicted once maxElements is exceeded.
		cache = CacheBuilder.newBuilder().expireAfterWrite(cacheTTL, TimeUnit.SECONDS).maximumSize(maxElements).build();
	}
	
	public <T> T get(Context context, Class<T> configClass) {
		// Lookup uses the class's fully qualified name, matching the key put builds from the
		// response's config class.
		CacheKey key = new CacheKey(context, configClass.getName(), null);
		TypedConfigurationImpl<?> configImpl = cache.getIfPresent(key);
		return configImpl == null ? null : configClass.cast(configImpl.getConfiguration());
	}
	
	public <T> void put(Context context, TypedConfigFetchResponse<T> fetchResponse) {
		CacheKey key = new CacheKey(context, fetchResponse.getConfigClass().getName(), null);
		TypedConfigurationImpl<?> configImpl = new TypedConfigurationImpl<T>(context, fetchResponse);
		configImpl.markCacheTimestamp();
		
		if (context != null) {
			// A non-null context must be a BaseContext or this cast throws ClassCastException
			// before anything is cached.
			List<String> serviceNames = ((BaseContext) context).getServiceNames();
			if (serviceNames != null) {
				services.addAll(serviceNames);
			}
		}
		cache.put(key, configImpl);
	}
	
	/**
	 * Returns the removed entries so the caller can act on them; a null name removes nothing and
	 * returns an empty list.
	 */
	public List<TypedConfigurationImpl<?>> invalidate(String configName) {
		List<TypedConfigurationImpl<?>> expiredConfigs = new ArrayList<>();
		if (configName == null) {
			return expiredConfigs;
		}
		Map<CacheKey, TypedConfigurationImpl<?>> cacheMap = cache.asMap();
		 for(Map.Entry<CacheKey, TypedConfigurationImpl<?>> entry : cacheMap.entrySet()){
			 if (configName.equals(entry.getKey().getConfigName())) {
				 expiredConfigs.add(entry.getValue());
				 cache.invalidate(entry.getKey());
			 }
		 }
		return expiredConfigs;
	}
	
	public List<String> getCachedServices() {
		return new ArrayList<>(services);
	}
	
	public long size() {
		return cache.size();
	}
	
	public void clear() {
		this.cache.invalidateAll();
	}

	public void logConfig(Change change, boolean printDetailedSummary) {
		Map<CacheKey, TypedConfigurationImpl<?>> cacheMap = cache.asMap();
		for (Map.Entry<CacheKey, TypedConfigurationImpl<?>> entry : cacheMap.entrySet()){
			CacheKey key = entry.getKey();
			//If serviceName is specified and is not same as the consumer of the typed configuration
			if (change.getServiceName() != null && (key.getContext() == null || !change.getServiceName().equals(key.getContext().getConsumer()))) {
				continue;
			}
			//If configname is specified and is not same as the typed configuration
			if (change.getConfigName() != null && !change.getConfigName().equals(key.getConfigName())) {
				continue;
			}
			if (entry.getValue() != null) {
				// Passing forced as true always prints banners and JSON, whatever
				// printDetailedSummary is.
				entry.getValue().printSummary(true, printDetailedSummary);
			} 
		 }
	}
}
