/*
 * Sends one bootstrap telemetry payload to the server store when run. It combines the per-store
 * telemetry map given at construction with the client context read from the store's context
 * discovery. The constructor casts the given PropertyStore to ScmServerStoreImpl, so any other
 * store type throws ClassCastException at construction rather than when the task runs. Each call
 * to run builds a fresh ClientBootstrapTelemetry and posts it.
 */
package com.miroro.platform.scm.client.telemetry;

import com.miroro.platform.scm.client.storage.PropertyStore;
import com.miroro.platform.scm.client.storage.server.ScmServerStoreImpl;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.telemetry.dto.ClientBootstrapTelemetry;

import java.util.Map;

public class BootstrapTelemetryRunnable implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(BootstrapTelemetryRunnable.class);

    /**
     * Held by reference and not copied here, so changes the caller makes before run executes are
     * passed on.
     */
    Map<String, Map<String, Object>> storeTelemetry;

    private ScmServerStoreImpl serverStore;

    public BootstrapTelemetryRunnable(Map<String, Map<String, Object>> storeTelemetry,
            PropertyStore serverStore) {
        this.storeTelemetry = storeTelemetry;
        this.serverStore = (ScmServerStoreImpl) serverStore;
    }

    @Override
    public void run() {
        LOG.debug("Building telemetry request");

        ClientBootstrapTelemetry clientBootstrapTelemetry = new ClientBootstrapTelemetry();
        clientBootstrapTelemetry.setStoreTelemetry(storeTelemetry);
        // The client context is read when the task runs, not at construction, so it reflects the
        // discovery state at that moment.
        clientBootstrapTelemetry
                .setClientContext(ConfigurationResolutionBuilder.getClientContext(serverStore
                        .getConfigurationManager().getContextDiscovery()));

        LOG.debug("Posting bootstrap telemetry data: {}", clientBootstrapTelemetry);

        serverStore.postTelemetryData(clientBootstrapTelemetry);

    }
}
