package com.miroro.platform.scm.client.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.miroro.platform.scm.client.ConfigurationInfo;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Cache used to hold the configNames for a particular service and scope.
 * Persists in memory only, so if a JVM shutdown, this cache will be cleared.
 *
 *
 */
public class ConfigNamesCache {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigNamesCache.class);

  /**
   * Entries expire ttl seconds after they are written; reads do not extend their life.
   */
  private Cache<ConfigNamesCacheKey, List<ConfigurationInfo>> configNamesCache = null;
  private long ttl;

  public ConfigNamesCache(long ttl) {
    this.ttl = ttl;
    initCache();
  }

  /**
   * This is public, so calling it also flushes every entry. It always builds a fresh cache with
   * the current ttl.
   */
  public void initCache() {
    LOG.info("SCM Tooling: Initializing ConfigNamesCache with ttl: {}", ttl);

    if (configNamesCache != null) {
      configNamesCache.invalidateAll();
    }

    configNamesCache = CacheBuilder.newBuilder().expireAfterWrite(ttl, TimeUnit.SECONDS).build();
  }

  /**
   * Puts the configNames in the cache
   *
   * @param key
   * @param configNames
   */
  public void put(ConfigNamesCacheKey key, List<ConfigurationInfo> configNames) {
    // A null key is silently ignored. The cache itself rejects a null configNames list with a
    // NullPointerException.
    if (key != null) {
      configNamesCache.put(key, configNames);
    }
  }

  /**
   * Returns the configNames for the key
   *
   * @param key
   * @return null if key was not found in the cache
   */
  public List<ConfigurationInfo> get(ConfigNamesCacheKey key) {

    // getIfPresent throws NullPointerException for a null key, unlike put, which ignores one.
    return configNamesCache.getIfPresent(key);
  }

  /**
   * Sets the time to live for this cache
   *
   * @param ttl The time to live in seconds. Negative values are ignored. If 0, entries expire immediately.
   */
  public void setTtl(long ttl) {
    // Any accepted value rebuilds the cache, so every entry is dropped, even when the ttl is
    // unchanged.
    if (ttl > -1) {
      this.ttl = ttl;
      initCache();
    }
  }

  /**
   * Empties the cache
   */
  public void clear() {
    LOG.info("SCM Tooling: Flushing configNames cache");
    configNamesCache.invalidateAll();
  }

  /**
   * Identity is service plus scope. Null fields are allowed, and two nulls compare as equal.
   */
  public static class ConfigNamesCacheKey {

    private final String service;
    private final String scope;

    public ConfigNamesCacheKey(String service, String scope) {
      this.service = service;
      this.scope = scope;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((scope == null) ? 0 : scope.hashCode());
      result = prime * result + ((service == null) ? 0 : service.hashCode());
      return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ConfigNamesCacheKey other = (ConfigNamesCacheKey) obj;
      if (scope == null) {
        if (other.scope != null)
          return false;
      } else if (!scope.equals(other.scope))
        return false;
      if (service == null) {
        if (other.service != null)
          return false;
      } else if (!service.equals(other.service))
        return false;
      return true;
    }
  }

}
