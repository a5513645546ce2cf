package com.miroro.platform.scm.client;

import com.miroro.platform.scm.client.execution.ContextDiscoveryImpl;

/**
 * This class manages lifecycle of the ContextDiscovery class that gathers
 * execution metadata such as App name, App version, system properties, client
 * versions, telemetry configuration, etc.,
 */
public class ContextDiscoveryFactory {

    /**
     * Created once when this class loads, so ConfigurationManager and every other caller share
     * this same instance.
     */
    private static ContextDiscovery INSTANCE = new ContextDiscoveryImpl();

    private ContextDiscoveryFactory() {
    }

    public static ContextDiscovery getContextDiscovery() {
        return INSTANCE;
    }

}
