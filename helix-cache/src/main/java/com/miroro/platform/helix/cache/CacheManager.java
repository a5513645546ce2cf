package com.miroro.platform.helix.cache;

import com.miroro.platform.helix.cache.plugin.DistributedCachePlugin;
import com.miroro.platform.helix.cache.plugin.EhCache;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.ehcache.Ehcache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all the caches in the system.  This is a singleton.
 *
 */
public final class CacheManager {
    /**
     * The logger for the cache manager.
     */
    private static Logger logger = LoggerFactory.getLogger(CacheManager.class);

    /**
     * The single instance of the CacheManager.
     */
    private static CacheManager instance;

    /**
     * The distributed cache configuration file
     */
    private String distributedCacheConfiguration;
    
    /**
     * The local cache configuration file
     */
    private String ehCacheConfiguration;
    
    /**
     * The map of all the caches.
     */
    private final ConcurrentMap<String, Cache<?, ?>> caches = new ConcurrentHashMap<String, Cache<?, ?>>();
    
    
    /**
     * The map of all the underlying ehcache cache managers
     */
    private final ConcurrentMap<String, Object> cacheManagers = new ConcurrentHashMap<String, Object>();


    /**
     * Default constructor.
     */
    public CacheManager() {
        // Every construction replaces the shared instance, so getInstance returns the most
        // recently built manager.
        instance = this;
    }
    
    /**
     * Creates the shared manager on first use. Later calls return whatever the last constructor
     * stored.
     */
    public static synchronized CacheManager getInstance() {
        if (null == instance) {            
            instance = new CacheManager();
        }
        return instance;
    }
    
    /**
     * Method sets the configuration file being used by all the distributed cache service providers
     * to configure the distributed caches.
     * 
     * @param configFile
     *            The distributed cache configuration file being used
     * @throws CacheException 
     */
    public void setDistributedCacheConfiguration(String configFile) throws CacheException {
        this.distributedCacheConfiguration = configFile;
        // The path is stored before the plugins run, so the getter already returns it while
        // plugins initialize.
        initializeDistributedCaches(configFile);
    }
    
    /**
     * Method sets the configuration file being used by ehcache to configure the local caches
     * 
     * @param configFile
     *            The ehcache configuration file being used
     * @throws CacheException 
     */
    public void setEhCacheConfiguration(String configFile) throws CacheException {
        this.ehCacheConfiguration = configFile;
        initializeMemoryCaches(configFile);
    }

    
    /**
     * @return the distributedCacheConfiguration
     */
    public String getDistributedCacheConfiguration() {
        return distributedCacheConfiguration;
    }



    /**
     * @return the ehCacheConfiguration
     */
    public String getEhCacheConfiguration() {
        return ehCacheConfiguration;
    }


    /**
     * Initializes the local ehcache caches.
     * 
     * @param ehCacheConfigFile
     *            The ehcache configuration file
     * @throws CacheException 
     */
    private void initializeMemoryCaches(String ehCacheConfigFile) 
        throws CacheException {        
        // setup the ehcaches
        URL url = this.getClass().getResource(ehCacheConfigFile);
        // The name is resolved as a class-path resource relative to this class. If it is not
        // found, no local caches are created and no error is raised.
        if (null != url) {
            net.sf.ehcache.CacheManager ehCacheManager = net.sf.ehcache.CacheManager.newInstance(url);
            // Registered under the fixed key "ehcache", so loading a second configuration replaces
            // this entry.
            cacheManagers.put("ehcache", ehCacheManager);
    
            // create an ehcache instance for all of the ehcaches
            for (String cacheName : ehCacheManager.getCacheNames()) {
                Ehcache ehcache = ehCacheManager.getCache(cacheName);
                
                EhCache<Object, Serializable> cache = new EhCache<Object, Serializable>(ehcache);
                
                // Unlike addCache, put overwrites: a local cache replaces any cache already
                // registered under the same name.
                caches.put(cacheName, cache);
                
                logger.info("adding memory cache:"+cache);
            }
        }
    }

    /**
     * Initializes the configured distributed caches
     * 
     * @param configurationResource
     *              The cache configuration resource
     * @throws CacheException 
     */
    private void initializeDistributedCaches(String configurationResource) 
        throws CacheException {
        // Plugins are discovered through this class's loader. Each one receives this manager and
        // the same resource name. An exception from one plugin stops the remaining plugins from
        // initializing.
        ServiceLoader<DistributedCachePlugin> serviceLoader = 
                        ServiceLoader.load(DistributedCachePlugin.class, CacheManager.class.getClassLoader());
        
        Iterator<DistributedCachePlugin> iterator = serviceLoader.iterator();
        while (iterator.hasNext()) {
            DistributedCachePlugin plugin = iterator.next();
            logger.info(String.format("Initializing plugin '%s'", plugin.getName()));

            plugin.initialize(this, configurationResource);
        }
    }

    /**
     * Returns the Cache for the specified name.
     * 
     * @param <K>
     *      The key type.
     * @param <V>
     *      The value type.
     * @param cacheName
     *      The name of the cache to retrieve
     * @return
     *      The type Cache object for this cache, or null if not found.
     */
    @SuppressWarnings("unchecked")
    public <K, V extends Serializable> Cache<K, V> getCache(String cacheName) {
        // Unchecked cast. The caller's K and V are not verified here, so a mismatch only shows up
        // later as a ClassCastException where the values are used.
        return (Cache<K, V>) caches.get(cacheName);
    }

    /**
     * Returns a set view of the cache names.
     *
     * @return a set view of the cache names.
     */
    public Set<String> getCacheNames() {
        // This is a live view of the map's keys. It reflects later adds and removes, and removing
        // a name from it unregisters that cache.
        return caches.keySet();
    }

    /**
     * Adds a cache to the manager.
     * 
     * @param <K>
     *      The cache key type.
     * @param <V>
     *      The value type of the cache.
     * @param cache 
     *      The cache to add.
     */
    public <K, V extends Serializable> void addCache(Cache<K, V> cache) {
        // The first cache registered under a name wins. Later caches with the same name are
        // ignored without notice.
        if (cache != null) {
            caches.putIfAbsent(cache.getName(), cache);
        }
    }
    
    /**
     * Removes a cache from the manager.
     * 
     * @param <K>
     *      The cache key type.
     * @param <V>
     *      The value type of the cache.
     * @param cache
     *      The cache to remove.
     */
    public <K, V extends Serializable> void removeCache(Cache<K, V> cache) {
        if (caches != null && cache != null) {
            // Removal is by name only. Whatever cache currently holds that name is removed, even
            // if it is a different instance.
            caches.remove(cache.getName());
        }
    }
    
    /**
     * @return The cache list or an empty list if no caches are configured
     */
    public <K, V> Collection<Cache<?, ?>> getCaches() {
        // Returns a snapshot copy, so changes to the returned list do not affect the manager.
        return new ArrayList<Cache<?, ?>>(caches.values());
    }
}
