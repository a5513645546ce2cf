/*
 * Each constant is one context dimension and lists the keys under which it is found or reported: a
 * header name, a system property, an environment name, the oneOpsProperty name, a telemetry name
 * and a scope template key. A null means the dimension has no key of that kind. ScopeTemplate
 * builds its entries from scopeTemplateKey, so changing a key here changes the scope templates
 * too.
 */
package com.miroro.platform.services.scm.enums;

/**
 *
 * Represents the context dimensions that can be used with ccm client. These are used for context
 * configuration, lookup and scope template.
 *
 *
 */
public enum ClientContext {
    CONSUMER_APP_NAME("ccm.consumer.appName", "com.miroro.platform.config.appName",
            "com.miroro.platform.config.appName", null, "appName", null),
    CONSUMER_APP_VERSION("ccm.consumer.appVersion", "com.miroro.platform.config.appVersion",
            "com.miroro.platform.config.appVersion", null, "appVersion", null),
    CONSUMER_APP_ENVIRONMENT("ccm.consumer.runOnEnv", "com.miroro.platform.config.runOnEnv",
            "com.miroro.platform.config.runOnEnv", null, "runOnEnv", "environment"),
    CONSUMER_CLOUD_ENVIRONMENT("ccm.consumer.runOnCloudEnv",
            "com.miroro.platform.config.runOnCloudEnv",
            "com.miroro.platform.config.runOnCloudEnv", "ONEOPS_ENVIRONMENT", "runOnCloudEnv",
            "cloudEnvironment"),
    /**
     * The system property differs from the environment key here, unlike most constants, where the
     * two are the same string.
     */
    CONSUMER_CLOUD_DC("ccm.consumer.runOnCloudDc", "datacenter",
            "com.miroro.platform.config.runOnCloudDc", "DATACENTER", "runOnCloudDc", "cloudDc"),
    /**
     * Shares its oneOpsProperty value with CONSUMER_CLOUD, so both dimensions name the same source
     * key.
     */
    CONSUMER_DATACENTER("ccm.consumer.runOnDataCenter",
            "com.miroro.platform.config.runOnDataCenter",
            "com.miroro.platform.config.runOnDataCenter", "ONEOPS_CLOUD", "runOnDataCenter",
            "dataCenter"),
    CONSUMER_CLOUD("ccm.consumer.runOnCloud", "com.miroro.platform.config.runOnCloud",
            "com.miroro.platform.config.runOnCloud", "ONEOPS_CLOUD", "runOnCloud", "cloud"),
    CONSUMER_NODE("ccm.consumer.runOnNode", "com.miroro.platform.config.runOnNode",
            "com.miroro.platform.config.runOnNode", "ONEOPS_CI_NAME", "runOnNode", "node"),
    /**
     * Only a header key and a telemetry key are set. It has no system, environment or scope
     * template key.
     */
    CONSUMER_IP("ccm.consumer.ip.address", null, null, null, "appIP", null),
    /**
     * Only the header key is set. It is the same string as Header.CCM_CLIENT_VERSION.
     */
    CCM_CLIENT_VERSION("ccm.client.version", null, null, null, null, null);


    /**
     * Package-private and not final, so code in the package can reassign them on the shared
     * constants.
     */
    String headerProperty;
    String systemProperty;
    String envProperty;
    String oneOpsProperty;
    String telemetryProperty;
    String scopeTemplateKey;

    /**
     * Argument order is header, system, environment, oneOpsProperty, telemetry, then scope
     * template key. Swapping two arguments silently reroutes a lookup.
     */
    private ClientContext(String headerProperty, String systemProperty, String envProperty,
            String oneOpsProperty, String telemetryProperty, String scopeTemplateKey) {
        this.headerProperty = headerProperty;
        this.systemProperty = systemProperty;
        this.envProperty = envProperty;
        this.oneOpsProperty = oneOpsProperty;
        this.telemetryProperty = telemetryProperty;
        this.scopeTemplateKey = scopeTemplateKey;
    }

    public String getHeaderProperty() {
        return headerProperty;
    }

    public String getSystemProperty() {
        return systemProperty;
    }

    public String getEnvProperty() {
        return envProperty;
    }

    public String getOneOpsProperty() {
        return oneOpsProperty;
    }

    public String getTelemetryProperty() {
        return telemetryProperty;
    }

    public String getScopeTemplateKey() {
        return scopeTemplateKey;
    }
}
