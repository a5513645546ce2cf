package com.miroro.platform.helix.cache;

import java.io.Serializable;
import java.util.Set;

/**
 * Helix cache interface.  All cache plugins must implement this interface.
 *
 */
public interface Cache<K, V extends Serializable> {

    /**
     * Returns the name that identifies the cache.
     *
     * @return the cache name.
     */
    public abstract String getName();

    /**
     * Sets the cache name.
     *
     * @param name
     *            The cache name.
     */
    public abstract void setName(String name);

    /**
     * @return the defaultTimeToLive
     */
    public abstract int getDefaultTimeToLive();

    /**
     * Sets the default time to live (in seconds) for cache entries.
     * @param defaultTimeToLiveSeconds
     *            The default time to live in seconds.
     */
    public abstract void setDefaultTimeToLive(int defaultTimeToLiveSeconds);

    /**
     * Gets the value associated with the provided key.
     * 
     * @param key
     *            The key for which to find the value.
     * @return The value for the key
     */
    public abstract V get(K key);

    /**
     * Gets the value associated with the provided key.  This method also allows the override of the 
     * operation timeout to perform the get operation
     * 
     * @param key
     *            The key for which to find the value.
     * @param operationTimeoutMillis
     *            The operation timeout (in milliseconds) to use on the get operation.
     *
     * @return The value for the key
     */
    public abstract V get(K key, long operationTimeoutMillis);

    /**
     * Inserts a value into the cache with the provided key.
     * 
     * @param key
     *      The key associated with the entry.
     * @param value
     *      The value to be cached.
     * @return
     *      The cached value.
     */
    public abstract V put(K key, V value);

    /**
     * Inserts a value into the cache with the provided key and issues the provided time to live.
     * 
     * @param key
     *      The key associated with the entry.
     * @param value
     *      The value to be cached.
     * @param timeToLive
     *      The time to live for the entry being cached in seconds.
     * @return
     *      The cached value.    
     */
    public abstract V put(K key, V value, int timeToLive);

    /**
     * Inserts a value into the cache with the provided key and issues the provided time to live.
     * 
     * @param key
     *            The key associated with the entry.
     * @param value
     *            The value to be cached.
     * @param timeToLive
     *            The time to live for the entry being cached in seconds.
     * @param operationTimeoutMillis
     *            The operation timeout (in milliseconds) to use on the put operation.
     * 
     * @return The cached value.    
     */
    public abstract V put(K key, V value, int timeToLive, long operationTimeoutMillis);
    
    /**
     * Removes a key and its associated value from the cache.
     * 
     * @param key
     *      The key to remove.
     */
    public abstract void remove(K key);

    /**
     * Removes a key and its associated value from the cache.
     * 
     * @param key
     *            The key to remove.
     * @param operationTimeoutMillis
     *            The operation timeout (in milliseconds) to use on the remove operation.
     */
    public abstract void remove(K key, long operationTimeoutMillis);
    
    /**
     * Removes all data in the entire cache.
     */
    public abstract void clear();

    /**
     * Gets the number of items in the cache.
     * 
     * @return
     *      The size of the cache.
     */
    public abstract int size();
    
    /**
     * Returns the cache keys.
     *
     * @return a set of the keys that are in the cache.
     */
    public Set<K> keys();

    /**
     * Returns the cache keys filtered via wildcard pattern.
     *
     * @return a set of the keys that are in the cache matching the pattern.
     */
    public Set<K> keys(String pattern);
  
    /**
     * Gets the underlying native cache client.  Implementers should return the same cache client that their
     * underlying cache provider returns.  A direct reference to the cache client is provided in the case that
     * developers need direct access to cache provider specific functionality.
     * 
     * @return
     *           The native cache.
     */
    public abstract Object getNativeCacheClient();
    
    /**
     * Shuts down the cache/cache client.
     */
    public abstract void shutdown();
}
