package com.miroro.platform.helix.cache.plugin;

import com.miroro.platform.helix.cache.AbstractCache;
import com.miroro.platform.helix.cache.CacheException;
import com.miroro.platform.helix.cache.LocalCache;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Ehcache wrapper.
 *
 * This class provides an abstraction layer around the Ehcache API allowing multiple caching
 * implementations.
 *
 * @param <K> Cache key type parameter.
 * @param <V> Cache value type parameter, must implement Serializable.
 */
public final class EhCache<K, V extends Serializable> extends AbstractCache<K, V> implements LocalCache<K, V> {
    /**
     * The logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(EhCache.class);

    /**
     * The backing cache.
     */
    private Ehcache cache;

    /**
     * Constructs a new Ehcache wrapper instance.
     *
     * @param cache backing Ehcache instance.
     * @throws CacheException
     *              if the backing cache instance is null
     */
    public EhCache(Ehcache cache) throws CacheException {
        // The name has to be derived inside the super call. A null cache therefore gives a null
        // name here before the check below throws. The time to live is fixed at 5 seconds.
        super(null == cache ? null : cache.getName(), DEFAULT_TTL);
        this.cache = cache;
        
        // This check can only run after super(), so a null input reaches the base constructor
        // first.
        if (null == this.cache) {
            logger.warn("cannot create an ehcache instance from a NULL input ehcache");
            throw new CacheException ("cannot create an ehcache instance from a NULL input ehcache");
        }
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#get(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public V get(K key) {
        // Null keys short-circuit to null without touching the backing cache.
        if (null == key) {
            return null;
        }
        
        Element element = cache.get(key);

        // A missing or expired entry returns null, the same as a stored null value.
        return (null == element) ? null : (V) element.getObjectValue();
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#get(java.lang.Object, long)
     */
    @Override
    public V get(K key, long operationTimeoutMillis) {
        // The local lookup does not use the timeout.
        return get(key);
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public V put(K key, V value) {
        if (null == key) {
            return null;
        }
        
        // The same value is used for time to idle and time to live, and the entry is not eternal.
        // With the default of 5, an entry lives at most 5 seconds.
        Element element = new Element(key, value, false,
                        getDefaultTimeToLive(), getDefaultTimeToLive());
        cache.put(element);

        return value;
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#put(java.lang.Object, java.lang.Object, int)
     */
    @Override
    public V put(K key, V value, int ttl) {
        if (null == key) {
            return null;
        }
        
        // The ttl is passed through unchanged. Unlike the default time to live, it is not checked
        // for negative values.
        Element element = new Element(key, value, false, ttl, ttl);
        
        cache.put(element);

        return value;
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#put(java.lang.Object, java.lang.Object, int, long)
     */
    @Override
    public V put(K key, V value, int ttl, long operationTimeoutMillis) {
        return put(key, value, ttl);
    }
    
    /**
     * Puts a prebuilt element into the backing cache.
     */
    @SuppressWarnings("unchecked")
    public V put(K key, Element element) {
        if (null == key) {
            return null;
        }
        
        cache.put(element);
        // The key only gates the call. The element's own key is what gets stored.
        return (V) element.getValue();
    }    

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#remove(java.lang.Object)
     */
    @Override
    public void remove(K key) {
        if (null == key) {
            return;
        }
        cache.remove(key);
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#remove(java.lang.Object, long)
     */
    @Override
    public void remove(K key, long operationTimeoutMillis) {
        remove(key);
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#clear()
     */
    @Override
    public void clear() {
        // Clears the backing Ehcache itself, which is also reachable through getEhCache and
        // getNativeCacheClient.
        cache.removeAll();
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#size()
     */
    @Override
    public int size() {
        return cache.getSize();
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#keys()
     */
    @SuppressWarnings("unchecked")
    @Override
    public Set<K> keys() {
        // Returns a copy, so later cache changes do not show up in the returned set.
        return new HashSet<K>(cache.getKeys());
    }
    
    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#keys(java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Set<K> keys(String pattern) {
        // The pattern is a regular expression over the key's string form, as ZCache reads it.
        Pattern regex = Pattern.compile(pattern.endsWith(".*") ? pattern : pattern + ".*");
        Set<K> keys = new HashSet<K>();
        for (Object key : cache.getKeys()) {
            if (regex.matcher(String.valueOf(key)).matches()) {
                keys.add((K) key);
            }
        }
        return keys;
    }
    
    /**
     * @return the backing Ehcache instance
     */
    public Ehcache getEhCache() {
        return cache;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        Yaml yaml = new Yaml();
        return yaml.dump(this);        
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#getNativeCacheClient()
     */
    @Override
    public Ehcache getNativeCacheClient() {
        // Same instance as getEhCache. Calls made on it bypass this wrapper's null-key and
        // time-to-live handling.
        return cache;
    }

    /* (non-Javadoc)
     * @see com.miroro.platform.helix.cache.Cache#shutdown()
     */
    @Override
    public void shutdown() {
        
    }

}
