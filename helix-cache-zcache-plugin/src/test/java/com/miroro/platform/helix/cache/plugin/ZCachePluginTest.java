/*
 * Exercises the distributed cache plugin against a local ZCacheServer. The server and one
 * CacheManager are created once for the class, from a YAML file written at run time into the test
 * class-path root. Tests cover a put/get/remove round trip, wrong credentials, a password that
 * cannot be decrypted, and credentials staying out of toString output.
 */
package com.miroro.platform.helix.cache.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.helix.cache.Cache;
import com.miroro.platform.helix.cache.CacheException;
import com.miroro.platform.helix.cache.CacheManager;
import com.miroro.platform.helix.cache.config.DistributedCacheConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ZCacheServer;

public class ZCachePluginTest {

    /**
     * Shared by all tests; created in startServerAndLoadCaches and stopped after the last test.
     */
    private static ZCacheServer server;
    private static CacheManager manager;

    @BeforeClass
    public static void startServerAndLoadCaches() throws Exception {
        // Port 0 is passed, so every endpoint is built from getPort() rather than a fixed number.
        server = new ZCacheServer(0, "app", "secret");
        String endPoint = "http://127.0.0.1:" + server.getPort() + "/zcache";
        // Both caches use the same endpoint and user. They differ only in the password encrypted
        // into the YAML, so only "good" matches the server's "secret".
        String yaml = "distributedCaches:\n"
                + "  - {name: good, endPoint: '" + endPoint + "', authName: app, password: "
                + ZCacheServer.encrypt("secret") + "}\n"
                + "  - {name: wrong, endPoint: '" + endPoint + "', authName: app, password: "
                + ZCacheServer.encrypt("guess") + "}\n";
        // Written into the class-path root so the resource path "/zcache.yaml" resolves to this
        // file.
        File resource = new File(ZCachePluginTest.class.getResource("/").toURI().getPath(), "zcache.yaml");
        Files.write(resource.toPath(), yaml.getBytes(StandardCharsets.UTF_8));

        // A new CacheManager rather than getInstance(), so the test does not share caches with
        // other users of the singleton.
        manager = new CacheManager();
        manager.setDistributedCacheConfiguration("/zcache.yaml");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void putGetRemoveTravelToTheServer() {
        Cache<String, Integer> cache = manager.getCache("good");
        cache.put("answer", 42);
        assertEquals(Integer.valueOf(42), cache.get("answer"));
        cache.remove("answer");
        assertNull(cache.get("answer"));
    }

    @Test
    public void wrongCredentialsGiveNoValue() {
        // Putting with the wrong password throws nothing; the failure only shows as a null read.
        Cache<String, Integer> cache = manager.getCache("wrong");
        cache.put("answer", 42);
        assertNull(cache.get("answer"));
    }

    @Test(expected = CacheException.class)
    public void undecryptablePasswordStopsTheCacheSetUp() throws Exception {
        String yaml = "distributedCaches:\n  - {name: broken, endPoint: 'http://127.0.0.1:" + server.getPort()
                + "/zcache', authName: app, password: 'not*encrypted'}\n";
        // A separate file, so the shared zcache.yaml that the other tests loaded is left
        // untouched.
        File resource = new File(ZCachePluginTest.class.getResource("/").toURI().getPath(), "zcache-broken.yaml");
        Files.write(resource.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        new CacheManager().setDistributedCacheConfiguration("/zcache-broken.yaml");
    }

    @Test
    public void stringFormsLeaveTheCredentialsOut() {
        DistributedCacheConfig config = new DistributedCacheConfig();
        config.setName("good");
        config.setAuthName("app");
        config.setPassword("hidden");
        // Joins the config's and the cache's string forms, so one check covers both. "app" must be
        // absent too, not just the passwords.
        String text = config.toString() + manager.getCache("good");
        assertTrue(text.contains("good"));
        assertFalse(text.contains("hidden") || text.contains("secret") || text.contains("app"));
    }
}
