/*
 * Posts one configuration resolution record to the server store, scoped by the configuration's
 * context. A caller can pass a prebuilt record, or run builds it lazily from the configuration. In
 * both cases run adds the client context if it is still missing before posting. The store passed
 * in must be a ScmServerStoreImpl, or the constructor throws ClassCastException.
 */
package com.miroro.platform.scm.client.telemetry;

import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.storage.PropertyStore;
import com.miroro.platform.scm.client.storage.server.ScmServerStoreImpl;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.telemetry.dto.ConfigurationResolution;

public class ConfigurationResolutionRunnable implements Runnable {

    private static final Logger LOG = LoggerFactory
            .getLogger(ConfigurationResolutionRunnable.class);

    private Configuration config;

    private ConfigurationResolution configResolution;

    private ScmServerStoreImpl serverStore;

    public ConfigurationResolutionRunnable(ConfigurationResolution configResolution,
            Configuration config, PropertyStore serverStore) {
        this.configResolution = configResolution;
        this.config = config;
        this.serverStore = (ScmServerStoreImpl) serverStore;
    }

    /**
     * Leaves configResolution null so that run builds it from config.
     */
    public ConfigurationResolutionRunnable(Configuration config, PropertyStore serverStore) {
        this.config = config;
        this.serverStore = (ScmServerStoreImpl) serverStore;
    }

    @Override
    public void run() {
        LOG.debug("Building telemetry request");

        // The built record is kept in the field, so running this task again reuses it instead of
        // rebuilding.
        if (configResolution == null)
            configResolution = ConfigurationResolutionBuilder.build(config, serverStore
                    .getConfigurationManager().getContextDiscovery());

        // A record from build already has client context, so this branch only matters for records
        // passed to the first constructor.
        if (configResolution.getClientContext() == null)
            configResolution
                    .setClientContext(ConfigurationResolutionBuilder.getClientContext(serverStore
                            .getConfigurationManager().getContextDiscovery()));

        LOG.debug("Posting config resoultion telemetry data: {}", configResolution);

        serverStore.postTelemetryData(config.getContext(), configResolution);

    }

}
