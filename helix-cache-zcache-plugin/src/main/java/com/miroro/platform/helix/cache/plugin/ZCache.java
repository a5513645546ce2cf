/*
 * Adapts the generic remote cache to an HTTP key-value store. Construction fetches a per-name
 * ZCacheClient from the factory singleton, and get, put and remove forward to it. Before any call,
 * each key is turned into a string with the cache's configured name appended. Overloads that take
 * an operation timeout pass through to the forms without one, and a miss or a failed request both
 * come back as null.
 */
package com.miroro.platform.helix.cache.plugin;

import com.miroro.platform.helix.cache.AbstractCache;
import com.miroro.platform.helix.cache.CacheException;
import com.miroro.platform.helix.cache.RemoteCache;
import com.miroro.platform.helix.cache.config.DistributedCacheConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public final class ZCache<K, V extends Serializable> extends RemoteCache<K, V> {
    private static Logger logger = LoggerFactory.getLogger(ZCache.class);
    protected DistributedCacheConfig config;
    protected ZCacheClient cacheClient;
    protected ZCacheClientFactory factory;

    public ZCache(DistributedCacheConfig config, String password) throws CacheException {
        super(config.getName(), config.getDefaultTimeToLiveSeconds(), config.getEndPoint(), config.getAuthName(),
                password);
        this.config = config;
        initializeCache(password);
    }

    public void setZCacheClientFactory(ZCacheClientFactory factory) {
        this.factory = factory;
    }

    /**
     * Any factory set earlier is replaced by the singleton here. The factory reuses a client
     * already registered under this config's name, so the password only takes effect for the first
     * cache of that name.
     */
    private void initializeCache(String password) throws CacheException {
        this.factory = ZCacheClientFactory.getInstance();
        logger.info("initialize cache: " + getName());
        this.cacheClient = this.factory.getZCacheClient(this.config, password);
    }

    public V get(K key) {
        return get(key, AbstractCache.DEFAULT_ASYNC_OPS_TIMEOUT.longValue());
    }

    /**
     * The client's deserialized object is cast to V without a check. A 204, a 404, another error
     * status or an exception all yield null, so callers cannot tell them apart.
     */
    public V get(K key, long operationTimeoutMillis) {
        return (V) this.cacheClient.get(getKey(key));
    }

    public V put(K key, V value) {
        return put(key, value, getDefaultTimeToLive());
    }

    /**
     * A null key or value returns null without a request. Otherwise the value is returned whether
     * or not the server stored it, because the client only logs a rejected write.
     */
    public V put(K key, V value, int ttl) {
        if (null == key || null == value) {
            return null;
        }
        this.cacheClient.set(getKey(key), value, ttl);
        return value;
    }

    public V put(K key, V value, int ttl, long operationTimeoutMillis) {
        return put(key, value, ttl);
    }

    public void remove(K key) {
        this.cacheClient.delete(getKey(key));
    }

    public void remove(K key, long operationTimeoutMillis) {
        remove(key);
    }

    public void clear() {
    }

    public int size() {
        return 0;
    }

    public Set<K> keys() {
        return keys(".*");
    }

    public Set<K> keys(String pattern) {
        String tmp = pattern;
        if (!tmp.endsWith(".*")) {
            tmp = pattern + ".*";
        }
        return Collections.EMPTY_SET;
    }

    public String toString() {
        Yaml yaml = new Yaml(new DistributedCacheConfig.CredentialFreeRepresenter());
        return yaml.dump(this);
    }

    public ZCacheClient getNativeCacheClient() {
        return this.cacheClient;
    }

    /**
     * For example, key 42 in a cache named "sessions" becomes "42.sessions". A null key throws
     * NullPointerException here, because get and remove do not check for null first.
     */
    protected String getKey(K key) {
        return key.toString() + "." + this.config.getName();
    }

    /**
     * The HTTP client is not closed here. It is closed by the JVM shutdown hook that the factory
     * registered when it created the client.
     */
    public void shutdown() {
        logger.info(String.format("Shutting down cache '%s'", getName()));
    }
}
