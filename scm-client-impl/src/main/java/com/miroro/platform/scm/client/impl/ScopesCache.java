/*
 * Keeps a list of scopes per service name in a Guava cache whose entries expire a set number of
 * seconds after being written; changing the TTL rebuilds the cache and drops every entry.
 */
package com.miroro.platform.scm.client.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScopesCache {
	private static final Logger LOG = LoggerFactory.getLogger(ScopesCache.class);
	private Cache<String, List<String>> scopesCache;
	private long ttl;

	public ScopesCache(long ttl) {
		this.ttl = ttl;
		initCache();
	}

	public void initCache() {
		LOG.info("SCM Tooling: Initializing ScopesCache with ttl: {}", ttl);
		if(scopesCache != null) {
			scopesCache.invalidateAll();
		}
		// Guava cannot change expiry on a built cache, so a new cache is created each time.
		scopesCache = CacheBuilder.newBuilder().expireAfterWrite(ttl, TimeUnit.SECONDS).build();
	}

	public void put(String service, List<String> scopes) {
		// A null service is dropped silently, since Guava caches reject null keys.
		if(service != null) {
			scopesCache.put(service, scopes);
		}
	}

	public List<String> get(String service) {
		return scopesCache.getIfPresent(service);
	}
	
	public void setTtl(long ttl) {
		// Negative values are ignored and the old cache is kept; zero is accepted and makes
		// entries expire at once.
		if(ttl > -1) {
			this.ttl = ttl;
			initCache();
		}
	}

	public void clear() {
		LOG.info("SCM Tooling: Flusing scopes cache");
		scopesCache.invalidateAll();
	}
}
