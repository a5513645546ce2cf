/*
 * Sets up every distributed cache listed in a YAML configuration resource. For each entry it
 * fetches the password from the token service at that cache's endpoint, builds a ZCache, and
 * registers it with the CacheManager. A token failure stops the loop with a CacheException.
 */
package com.miroro.platform.helix.cache.plugin;

import com.miroro.platform.helix.cache.CacheException;
import com.miroro.platform.helix.cache.CacheManager;
import com.miroro.platform.helix.cache.config.Configuration;
import com.miroro.platform.helix.cache.config.DistributedCacheConfig;

import java.io.Serializable;
import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public final class ZCachePlugin implements
        DistributedCachePlugin {
    private static final String PLUGIN_NAME = "zCache Plugin";
    private static Logger logger=LoggerFactory.getLogger(ZCachePlugin.class);

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    public void initialize(CacheManager cacheManager, String configurationResource)
            throws CacheException {

        Yaml yaml = new Yaml(new DistributedCacheConfig.CredentialFreeRepresenter());

        // The resource name is resolved against CacheManager's package unless it starts with "/",
        // which means the classpath root.
        Configuration configuration = yaml.loadAs(
                CacheManager.class.getResourceAsStream(configurationResource),
                Configuration.class);

        ZTokenClient tokenizer = ZTokenClient.getInstance();

        logger.debug(yaml.dump(configuration));

        // Caches are built in list order. A token failure throws out of the loop, and caches added
        // before it stay registered.
        for (DistributedCacheConfig config : configuration.getDistributedCaches()) {
            try {
                ZCache<String, Serializable> cache = new ZCache<String, Serializable>(
                        config,
                        tokenizer.getToken(config.getEndPoint(),
                                "zcloud/provisioning/decrypt/password", config.getPassword()));

                cacheManager.addCache(cache);
                logger.debug("adding zCache distributed cache:" + cache);
            } catch (MalformedURLException mue) {
                throw new CacheException(
                        "unable to initalize distributed cache due to: (incorrect token or password)", mue);
            }
        }

    }

}
