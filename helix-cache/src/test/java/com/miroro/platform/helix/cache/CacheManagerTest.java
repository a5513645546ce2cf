/*
 * Checks CacheManager with caches loaded from the ehcache.xml resource: basic operations, key
 * patterns, and sizes. It also checks that a missing resource yields no caches and that the first
 * cache added under a name wins. Removal goes by name, and invalid time-to-live and timeout values
 * fall back to defaults.
 */
package com.miroro.platform.helix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import com.miroro.platform.helix.cache.plugin.EhCache;

import org.junit.Test;

public class CacheManagerTest {

    @Test
    public void localCachesComeFromTheEhcacheResource() throws Exception {
        CacheManager manager = new CacheManager();
        manager.setEhCacheConfiguration("/ehcache.xml");
        Cache<String, String> cache = manager.getCache("local");

        cache.put("a", "1");
        // The third argument is a per-entry time to live; it must not affect the keys and size
        // checks below.
        cache.put("b", "2", 60);
        assertEquals("1", cache.get("a"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), cache.keys());
        cache.put("sku-100", "3");
        // "sku-*" matches only "sku-100", not "a" or "b".
        assertEquals(new HashSet<String>(Arrays.asList("sku-100")), cache.keys("sku-*"));
        cache.remove("sku-100");
        // After removing "sku-100", only "a" and "b" remain, giving 2.
        assertEquals(2, cache.size());
        cache.remove("a");
        assertNull(cache.get("a"));
        cache.clear();
        assertEquals(0, cache.size());
    }

    @Test
    public void missingEhcacheResourceCreatesNoCache() throws Exception {
        CacheManager manager = new CacheManager();
        manager.setEhCacheConfiguration("/no-such-ehcache.xml");
        assertTrue(manager.getCacheNames().isEmpty());
    }

    @Test
    public void firstCacheAddedUnderANameWinsAndRemovalIsByName() throws Exception {
        CacheManager manager = new CacheManager();
        manager.setEhCacheConfiguration("/ehcache.xml");
        Cache<String, String> first = manager.getCache("local");
        // A different cache object with the same name "local", built directly with ehcache.
        Cache<String, String> second = new EhCache<String, String>(new net.sf.ehcache.Cache("local", 10, false, false, 60, 60));

        manager.addCache(second);
        // addCache leaves the cache already registered under "local" in place, so the count stays
        // at 1.
        assertSame(first, manager.getCache("local"));
        assertEquals(1, manager.getCaches().size());

        // Removing the second object still drops "local", because removal goes by name.
        manager.removeCache(second);
        assertFalse(manager.getCacheNames().contains("local"));
        assertTrue(manager.getCaches().isEmpty());
    }

    @Test
    public void timeToLiveAndTimeoutFallBackToDefaults() throws Exception {
        CacheManager manager = new CacheManager();
        manager.setEhCacheConfiguration("/ehcache.xml");
        AbstractCache<String, String> cache = (AbstractCache<String, String>) manager.<String, String>getCache("local");

        // A negative value falls back to DEFAULT_TTL, while zero is kept as given.
        cache.setDefaultTimeToLive(-1);
        assertEquals(AbstractCache.DEFAULT_TTL, cache.getDefaultTimeToLive());
        cache.setDefaultTimeToLive(0);
        assertEquals(0, cache.getDefaultTimeToLive());
        // A zero timeout falls back to DEFAULT_ASYNC_OPS_TIMEOUT.
        cache.setOperationTimeoutMillis(0L);
        assertEquals(AbstractCache.DEFAULT_ASYNC_OPS_TIMEOUT, cache.getOperationTimeoutMillis());
    }
}
