package example;

import com.miroro.platform.helix.cache.Cache;
import com.miroro.platform.helix.cache.CacheManager;

/**
 * Puts and gets entries in a local ehcache cache and a distributed zCache cache.
 * The zCache stand-in must listen on 127.0.0.1:8089 (see README.md).
 */
public final class CacheExample {

    public static void main(String[] args) throws Exception {
        CacheManager manager = CacheManager.getInstance();
        manager.setEhCacheConfiguration("/ehcache.xml");
        manager.setDistributedCacheConfiguration("/cache.yaml");
        System.out.println("caches: " + manager.getCacheNames());

        Cache<String, String> local = manager.getCache("orders");
        local.put("order-1", "2 apples");
        local.put("order-2", "1 pear");
        System.out.println("local orders: order-1=" + local.get("order-1") + ", keys=" + local.keys()
                + ", size=" + local.size());

        Cache<String, String> remote = manager.getCache("sessions");
        remote.put("user-7", "logged in");
        System.out.println("distributed sessions: user-7=" + remote.get("user-7"));
        remote.remove("user-7");
        System.out.println("distributed sessions after remove: user-7=" + remote.get("user-7"));
        // the ehcache and HTTP client threads would keep the JVM alive
        System.exit(0);
    }
}
