package com.miroro.platform.helix.cache.plugin;

import com.miroro.platform.helix.cache.CacheException;
import com.miroro.platform.helix.cache.CacheManager;

/**
 * Defines the interface for a distributed cache plugin provider to provide the initial connection to a remote
 * cache.  Caches implementing this interface should share and make available their cache client to all other
 * caches in the library for that cache client
 *
 */
public interface DistributedCachePlugin {

    /**
     * Method initializes the distributed caches managed by this provider.
     * 
     * @param cacheManager
     *            The cacheManager to be initialized
     * @param configurationFile
     *            The cache configuration file
     */
    void initialize(CacheManager cacheManager, String configurationFile)
        throws CacheException;
    
    /**
     * Gets the name for the plugin
     * 
     * @return The plugin name
     */
    public abstract String getName();
}
