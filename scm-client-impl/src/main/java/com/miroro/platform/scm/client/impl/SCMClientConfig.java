package com.miroro.platform.scm.client.impl;

/**
 * SCM Configuration enum has config params introduced as part of SCM
 * Client.
 *  - propertyName:         Property that is fetched from System/Configuration
 *  - fieldName:            Field name for the config property
 *  - defaultValue:         Default Value for this property if it is not specified in
 *                          configuration files / system properties
 *  - valueType:            ValueType of the property
 *  - dynamic:              Indicates if the config property is dynamic or static in nature,
 *                          if dynamic any configured changes will cause scm to take the
 *                          updated value if it is static, property needs to be available
 *                          at the time of bootstrapping.
 *  - systemPropertySupported: Indicates if the named property is supported in system property
 *                          if so, SCM client will ALWAYS NOT route to this value from config
 *                          files, rather use system property value
 *
 */

public enum SCMClientConfig {

    /**
     * Arguments are positional: property name, field name, default value as text, value type,
     * dynamic, and system property supported. These first two entries have no field name.
     */
    SCM_SERVER_URL("scm.server.url", null,
            null, ValueType.STRING, false, true),
    SERVER_ACCESS_ENABLED("scm.server.access.enabled", null,
            "true", ValueType.BOOLEAN, false, true),
    /**
     * This entry uses the same column order as the others; only the line breaks differ.
     */
    SCM_ROOT_DIRECTORY("scm.root.dir","rootDirectory",  "/app/scm/",
            ValueType.STRING, false, true),
    SERVER_RETRY_ENABLED("scm.server.retry.enabled", "serverRetryEnabled",
            "true", ValueType.BOOLEAN, true, false),
    SERVER_RETRY_ATTEMTPS("scm.server.retry.attempts", "serverRetryAttempts",
            "1", ValueType.INTEGER, true, false),
    SERVER_RETRY_INTERVAL("scm.server.retry.interval", "serverRetryInterval",
            "2", ValueType.INTEGER, true, false),
    LOCAL_OVERRIDE_ENABLED("scm.local.override.enabled", "localOverrideEnabled",
            "true", ValueType.BOOLEAN, true, true),
    SANDBOX_ENABLED("scm.sandbox.enabled", "sandboxEnabled",
            "true", ValueType.BOOLEAN, false, true),
    CLASSPATH_RESOLUTION_ENABLED("scm.classpath.enabled", "classpathEnabled",
            "true", ValueType.BOOLEAN, true, true),
    SNAPSHOT_RESOLUTION_ENABLED("scm.snapshot.enabled", "snapshotEnabled",
            "true", ValueType.BOOLEAN, true, true),
    SNAPSHOT_AGE("scm.snapshot.age", "snapshotAge",
        "86400", ValueType.INTEGER, true, false),
    POLLING_ENABLED("scm.change.polling.enabled", "pollingEnabled",
            "true", ValueType.BOOLEAN, true, false),
    POLLING_FREQUENCY("scm.change.polling.frequency", "pollingFrequency",
            "60", ValueType.INTEGER, true, false),
    CACHING_ENABLED("scm.config.cache.enabled", "propertiesConfigCacheEnabled",
            "true", ValueType.BOOLEAN, true, false),
    PROPERTIES_CONFIG_CACHE_TTL("scm.config.cache.ttl", "propertiesConfigCacheTTL",
            "3600", ValueType.INTEGER, true, false),
    TYPED_CONFIG_CACHE_TTL("scm.typed.config.cache.ttl", "typedConfigCacheTTL",
            "3600", ValueType.INTEGER, true, false),
    TYPED_CONFIG_CACHE_MAX_ELEMENTS("scm.typed.config.cache.max.elements", "typedConfigCacheMaxElements",
            "500", ValueType.LONG, true, false),
    SCOPES_CACHE_TTL("scm.scopes.cache.ttl", "scopesCacheTTL",
            "3600", ValueType.INTEGER, true, false),
    CONFIG_NAMES_CACHE_TTL("scm.config.names.cache.ttl", "configNamesCacheTTL",
            "3600", ValueType.INTEGER, true, false),
    /**
     * Unlike the other cache TTLs this one is static, so per the rules above its value must be
     * available at bootstrap.
     */
    PROCESSED_CHANGE_CACHE_TTL("scm.processed.change.cache.ttl", "processedChangeCacheTTL",
            "600", ValueType.INTEGER, false, false),
    SCOPE_TEMPLATE("scm.scope.template", "scopeTemplate",
            "/environment/cloud/node", ValueType.STRING, false, true),
    SCM_API_KEY("scm.api.key", "apiKey",
            null, ValueType.STRING, false, true),
    DEFAULT_CONFIG_NAME("scm.consumer.default.config.name", "defaultConfigName",
            "", ValueType.STRING, true, false),
    INTROSPECTION_ENABLED("scm.introspection.enabled", "introspectionEnabled",
            "false", ValueType.BOOLEAN, true, true),
    PRINT_SUMMARY_ENABLED("scm.print.summary.onchange", "printSummaryOnChange",
            "true", ValueType.BOOLEAN, true, true),
    PRINT_DETAILED_SUMMARY("scm.print.detailed.summary", "printDetailedSummary",
            "false", ValueType.BOOLEAN, true, true),
    TELEMETRY_ENABLED("scm.telemetry.enabled", "telemetryEnabled",
            "false", ValueType.BOOLEAN, true, true),
    /**
     * This flag is dynamic but not taken from system properties. SCMBase checks it before serving
     * scopes and config names.
     */
    TOOLING_ENABLED("scm.tooling.enabled", "toolingEnabled",
            "false", ValueType.BOOLEAN, true, false),
    /**
     * The type is STRING, so the "{}" default is held as plain text.
     */
    CLOUD_DC_MAPPING("scm.cloud.dc.mapping", "cloudDcMapping",
            "{}", ValueType.STRING, true, false);

    private String propertyName;
    private String fieldName;
    /**
     * Defaults are stored as text and may be null. valueType gives the type the text represents.
     */
    private String defaultValue;
    private ValueType valueType;
    private boolean dynamic;
    private boolean systemPropertySupported;

    SCMClientConfig(String propertyName, String fieldName,
                    String defaultValue, ValueType valueType,
                    boolean dynamic, boolean systemPropertySupported) {
        this.propertyName = propertyName;
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
        this.valueType = valueType;
        this.dynamic = dynamic;
        this.systemPropertySupported = systemPropertySupported;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isSystemPropertySupported() { return systemPropertySupported; }

    /**
     * This enum is package-private, so code outside this package cannot name these types.
     */
    enum ValueType {
        LONG, INTEGER, BOOLEAN, STRING, STRING_ARRAY, STRING_LIST
    }
}
