package com.miroro.platform.helix.cache;

import java.io.Serializable;

/**
 * The abstract interface implemented by all caches.
 * Cache implementations are recommended but not limited to use this class.
 *
 */
public abstract class AbstractCache<K, V extends Serializable> implements Cache<K, V> {
    /**
     * Default entry lifetime in seconds. It is also used whenever a negative time to live is
     * given.
     */
    public static final int DEFAULT_TTL = 5;

    /**
     * Default timeout for asynchronous operations, in milliseconds. It also replaces any timeout
     * of zero or less passed to the setter.
     */
    public static final Long DEFAULT_ASYNC_OPS_TIMEOUT = 2000l;
    
    /**
     * The cache name
     */
    private String name;
    
    /**
     * The default time to live in seconds
     */
    private int defaultTimeToLive = DEFAULT_TTL;
    
    /**
     * Default timeout for asynchronous operations
     */
    private Long operationTimeoutMillis = DEFAULT_ASYNC_OPS_TIMEOUT;
    
    /**
     * Protected Constructor
     * 
     * @param name
     *          The cache name.
     * @param defaultTimeToLiveSeconds
     *          The default time to live for cache entries, in seconds.
     */
    protected AbstractCache(String name, int defaultTimeToLiveSeconds) {
        super();
        this.name = name;
        // Only negative values fall back to DEFAULT_TTL. Zero is kept as given, so -1 becomes 5
        // and 0 stays 0.
        if (defaultTimeToLiveSeconds < 0) {
            this.defaultTimeToLive = DEFAULT_TTL;
            return;
        }
        this.defaultTimeToLive = defaultTimeToLiveSeconds;
    }


    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#getName()
     */
    @Override
    public final String getName() {
        return name;
    }


    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#setName(java.lang.String)
     */
    @Override
    public final void setName(String name) {
        this.name = name;
    }


    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#getDefaultTimeToLive()
     */
    @Override
    public final int getDefaultTimeToLive() {
        return defaultTimeToLive;
    }


    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#setDefaultTimeToLive(int)
     */
    @Override
    public final void setDefaultTimeToLive(int defaultTimeToLiveSeconds) {
        // Same rule as the constructor: a negative value resets to DEFAULT_TTL, and zero is
        // accepted.
        if (defaultTimeToLiveSeconds < 0) {
            this.defaultTimeToLive = DEFAULT_TTL;
            return;
        }
        this.defaultTimeToLive = defaultTimeToLiveSeconds;
    }
    
    /**
     * @return the operationTimeoutMillis
     */
    public final Long getOperationTimeoutMillis() {
        return operationTimeoutMillis;
    }


    /**
     * @param operationTimeoutMillis the operationTimeoutMillis to set
     */
    public final void setOperationTimeoutMillis(Long operationTimeoutMillis) {
        // A value of zero or less resets to DEFAULT_ASYNC_OPS_TIMEOUT. For example, -5 and 0 both
        // become 2000.
        if (operationTimeoutMillis <= 0) {
            this.operationTimeoutMillis = DEFAULT_ASYNC_OPS_TIMEOUT;
            return;
        }
        
        this.operationTimeoutMillis = operationTimeoutMillis;
    }


}
