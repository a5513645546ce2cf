package com.miroro.platform.helix.cache.config;

import java.util.List;

/**
 * Bean to hold the cache configuration
 *
 */
public final class Configuration {

    /**
     * The secret application token for an application
     */
    private String applicationToken;

    /**
     * The cache configurations
     */
    private List<DistributedCacheConfig> distributedCaches;
    
    /**
     * @return the applicationToken
     */
    public String getApplicationToken() {
        return applicationToken;
    }

    /**
     * @param applicationToken the applicationToken to set
     */
    public void setApplicationToken(String applicationToken) {
        // Stored exactly as given, including null.
        this.applicationToken = applicationToken;
    }

    /**
     * @return the distributedCaches
     */
    public List<DistributedCacheConfig> getDistributedCaches() {
        // Returns the stored list itself, or null if it was never set. Changes made to the
        // returned list change this bean.
        return distributedCaches;
    }

    /**
     * @param distributedCaches the distributedCaches to set
     */
    public void setDistributedCaches(List<DistributedCacheConfig> distributedCaches) {
        this.distributedCaches = distributedCaches;
    }
}
