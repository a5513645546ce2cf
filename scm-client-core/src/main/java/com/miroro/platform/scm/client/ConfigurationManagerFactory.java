package com.miroro.platform.scm.client;

import com.miroro.platform.scm.client.impl.ConfigurationManager;

/**
 * This is singleton factory which is used to manage lifecycle of the
 * ConfigurationManager class that acts as orchestrator to manage lifecycle of
 * configurations that are managed under SCM.
 */
public class ConfigurationManagerFactory {

    /**
     * Built eagerly when this class loads, which first triggers ContextDiscoveryFactory to load;
     * one shared instance per class loader.
     */
    private static ConfigurationManager INSTANCE = createConfigurationManager();

    private ConfigurationManagerFactory() {
    }

    private static ConfigurationManager createConfigurationManager() {
        return new ConfigurationManager(ContextDiscoveryFactory.getContextDiscovery());
    }

    public static ConfigurationManager getConfigurationManager() {
        return INSTANCE;
    }

}
