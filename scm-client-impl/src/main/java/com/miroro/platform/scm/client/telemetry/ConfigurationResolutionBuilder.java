/*
 * Turns a resolved configuration and context discovery data into the flat telemetry records posted
 * to the SCM server. build reads three sources in turn: the configuration's Context (scope and
 * template), the ConfigurationImpl state (expiry, name, property snapshot, update count,
 * timestamps, client resolution, lookup order) and its fetch response (processing times,
 * resolution reason, resolutions). Both runnables call getClientContext to fill in the consumer
 * application and host fields. Both methods are static and keep no state.
 */
package com.miroro.platform.scm.client.telemetry;

import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.impl.ConfigurationImpl;
import com.miroro.platform.scm.client.util.ClientUtil;
import com.miroro.platform.services.scm.enums.ClientContext;
import com.miroro.platform.services.scm.telemetry.dto.ConfigurationResolution;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationResolutionBuilder {

    /**
     * config must be a ConfigurationImpl, or the cast throws ClassCastException. Its context,
     * fetch response and resolution reason must be non-null, because each is dereferenced without
     * a check.
     */
    public static ConfigurationResolution build(Configuration config,
            ContextDiscovery contextDiscovery) {
        Context context = config.getContext();
        ConfigurationImpl c = (ConfigurationImpl) config;

        ConfigurationResolution configResolution = new ConfigurationResolution();

        configResolution.setClientContext(getClientContext(contextDiscovery));
        // SCM context object
        configResolution.setScope(context.getScope());
        configResolution.setScopeTemplate(context.getScopeTemplate());
        // SCM configuration object
        configResolution.setExpired(c.isExpired());
        configResolution.setConfigName(c.getName());
        configResolution.setResolvedProperties(c.getPropertiesSnapshot());
        configResolution.setUpdateCount(c.getUpdateCount());
        // ClientUtil.getTimeStamp formats epoch millis as yyyy-MM-dd'T'HH:mm:ss in the JVM's
        // default time zone, so 0 gives 1970-01-01T00:00:00 on a UTC host.
        configResolution.setCreateTime(ClientUtil.getTimeStamp(c.getCreateTimestamp()));
        configResolution.setLastUpdateTime(ClientUtil.getTimeStamp(c.getLastUpdateTimestamp()));
        configResolution.setClientResolution(CommonUtil.convertToStringList(c
                .getClientResolution()));
        // SCM FetchResponse object
        configResolution.setProcessingTimes(c.getFetchResponse().getProcessingTimes());
        // name() sends the enum constant's declared identifier, not any overridden toString form.
        configResolution.setReason(c.getFetchResponse().getConfigResolutionReason().name());
        configResolution.setLookupOrder(c.getLookupOrder().toString());
        configResolution.setResolutions(c.getFetchResponse().getResolutionsAsProperties());
        return configResolution;
    }

    /**
     * Builds a new map of the eight consumer fields, keyed by each ClientContext constant's
     * telemetry property name, then adds every client version entry. Because HashMap accepts null
     * values, a discovery value that is absent is stored as null rather than skipped.
     */
    public static Map<String, String> getClientContext(ContextDiscovery contextDiscovery) {
        Map<String, String> clientContext = new HashMap<>();

        clientContext.put(ClientContext.CONSUMER_APP_NAME.getTelemetryProperty(),
                contextDiscovery.getAppName());
        clientContext.put(ClientContext.CONSUMER_APP_VERSION.getTelemetryProperty(),
                contextDiscovery.getAppVersion());
        clientContext.put(ClientContext.CONSUMER_APP_ENVIRONMENT.getTelemetryProperty(),
                contextDiscovery.getEnvironment());
        clientContext.put(ClientContext.CONSUMER_CLOUD_ENVIRONMENT.getTelemetryProperty(),
                contextDiscovery.getCloudEnvironment());
        clientContext.put(ClientContext.CONSUMER_CLOUD_DC.getTelemetryProperty(),
                contextDiscovery.getCloudDc());
        clientContext.put(ClientContext.CONSUMER_CLOUD.getTelemetryProperty(),
                contextDiscovery.getCloud());
        clientContext.put(ClientContext.CONSUMER_NODE.getTelemetryProperty(),
                contextDiscovery.getNode());
        clientContext.put(ClientContext.CONSUMER_IP.getTelemetryProperty(), contextDiscovery
                .getIpAddress());

        // Version entries are added last, so a version key equal to one of the eight property
        // names replaces that value in the result.
        for (Map.Entry<String, String> entry : contextDiscovery.getClientVersions().entrySet())
            clientContext.put(entry.getKey(), entry.getValue());

        return clientContext;
    }
}
