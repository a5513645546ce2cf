/*
 * Resolves the SCM client settings and keeps them current as server configuration arrives. The
 * constructor fills each private field named by an SCMClientConfig entry by reflection, taking a
 * JVM system property first, then the bootstrap properties, then the entry's default. The server
 * URL is resolved separately, through an environment-specific bootstrap key. Later,
 * setSCMServerConfiguration and refreshServerChanges overwrite dynamic fields from server values,
 * except those a system property has pinned through the shared systemProperties set.
 * getRuntimeConfig reads the same fields back to report the resolved values. The cloudDcMapping
 * JSON is parsed into a lookup map at startup, on server load and on each change event.
 */
package com.miroro.platform.scm.client.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.exception.ClientRuntimeException;
import com.miroro.platform.scm.client.listener.ChangeListenerAdapter;
import com.miroro.platform.scm.client.listener.ChangeLog;
import com.miroro.platform.scm.client.storage.PropertyStoreType;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.telemetry.dto.ConfigurationResolution;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class SCMClientConfigBean {
	private static final Logger LOG = LoggerFactory.getLogger(SCMClientConfigBean.class);
	/**
	 * Stands in for a null field in getRuntimeConfig, because Properties.setProperty cannot store
	 * null values.
	 */
	private static final String NULL_VALUE = "[NULL]";
	/**
	 * Gson target type used to parse the cloudDcMapping JSON object into String-to-String pairs.
	 */
	private static final Type MAP_TYPE = new TypeToken<HashMap<String, String>>() {}.getType();
	
	/**
	 * Resolved only by the constructor's own lookup chain; getRuntimeConfig writes it after its
	 * reflective loop, so this value wins for that key.
	 */
	private String scmServerUrl;

	/**
	 * The fields from here to toolingEnabled are written by setFieldValue through
	 * getDeclaredField(getFieldName()), so a field renamed without its SCMClientConfig entry makes
	 * that lookup fail with ClientRuntimeException.
	 */
	private String rootDirectory;
	private boolean serverRetryEnabled;
	private int serverRetryAttempts;
	private int serverRetryInterval;
	private boolean localOverrideEnabled;
	private boolean sandboxEnabled;
	private boolean classpathEnabled;
	private boolean snapshotEnabled;
	private int snapshotAge;
	private boolean pollingEnabled;
	private int pollingFrequency;
	
	private boolean propertiesConfigCacheEnabled;
	private int propertiesConfigCacheTTL;
	private int typedConfigCacheTTL;
	private long typedConfigCacheMaxElements;
	private int scopesCacheTTL;
	private int configNamesCacheTTL;
	private int processedChangeCacheTTL;
	private String scopeTemplate;
	private String apiKey;
	private String defaultConfigName;
	private boolean introspectionEnabled;
	private boolean printSummaryOnChange;
	private boolean printDetailedSummary;
	private boolean telemetryEnabled;
	private boolean toolingEnabled;
	
	private String cloudDcMapping;
	/**
	 * Parsed form of cloudDcMapping, queried by getCloudDc; it is replaced whole on each parse
	 * rather than updated in place.
	 */
	private Map<String, String> cloudDcMappingCache = Collections.emptyMap();
	
	/**
	 * Private copy of the caller's bootstrap properties, with any system-property overrides
	 * written over it; populateBootstrapConfig hands it out.
	 */
	private Properties bootstrapConfig = new Properties();
	private ConfigurationImpl scmServerConfig;
	/**
	 * Remembers every system property read through readSystemProperty; refresh and
	 * setSCMServerConfiguration treat a key found here as pinned and skip server values for it.
	 */
	private Properties systemProperties = new Properties();
	
	public SCMClientConfigBean(ContextDiscovery contextProvider, Properties bootstrapConfig) {
		// Copying keeps the later setProperty calls in readSystemProperty from touching the
		// caller's Properties object.
		this.bootstrapConfig.putAll(bootstrapConfig);

		//Init SCM server uri
		String key = SCMClientConfig.SCM_SERVER_URL.getPropertyName();
		String baseUri = System.getProperty(key, SCMClientConfig.SCM_SERVER_URL.getDefaultValue());
		// Only reached when there is no system property and the enum default is null; it then
		// tries "<key>.<environment>" and falls back to "<key>.default".
		if (baseUri == null) {
			String env = contextProvider.getEnvironment();
			baseUri = bootstrapConfig.getProperty(key + "." + env);
			if (baseUri == null) {
				baseUri = bootstrapConfig.getProperty(key + ".default");
			}
		}
		
		if (baseUri == null) {
			throw new ClientRuntimeException("SCM server uri can not be resolved");
		}
		this.scmServerUrl = baseUri;
		
		//Initialize with default values and override/fill with bootstrapConfig.properties
		for (SCMClientConfig clientConfig : SCMClientConfig.values()) {
			if (clientConfig.getFieldName() == null) { //Skip convenience methods which does not have field
				continue;
			}
			String value = null;
			//Check if system property is supported and provided for this SCMClientConfig property
			if (clientConfig.isSystemPropertySupported()) {
				// Passing true also writes a found system property into bootstrapConfig, so
				// populateBootstrapConfig reports the override.
				value = readSystemProperty(clientConfig, null, true);
			}
			if (value == null) { //If there is no SystemProperty uses bootstrapConfig or use default
				value = bootstrapConfig.getProperty(clientConfig.getPropertyName(), clientConfig.getDefaultValue());
			}
			// A null value reaching a boolean, int or long field cannot be stored in a primitive,
			// so field.set throws and the constructor fails with ClientRuntimeException.
			setFieldValue(clientConfig, value);
		}
		
		//Initialize cloudDcMapping cache
		processCloudDcMapping(cloudDcMapping);
	}
	
	public void populateBootstrapConfig(Properties properties) {
		// Adds into the caller's object, overwriting any keys it already has with the same names.
		properties.putAll(bootstrapConfig);
	}
	
	public String getSCMBaseUri() {
		return scmServerUrl;
	}
	
	public String getRootDirectory() {
		return rootDirectory;
	}

	public boolean isServerAccessEnabled() {
		// Read from System properties on every call rather than from a field, so a change to the
		// property at runtime takes effect at once.
		return Boolean.parseBoolean(System.getProperty(SCMClientConfig.SERVER_ACCESS_ENABLED.getPropertyName(), 
				SCMClientConfig.SERVER_ACCESS_ENABLED.getDefaultValue()));
	}
	
	public boolean isServerRetryEnabled() {
		return serverRetryEnabled;
	}

	public int getServerRetryAttempts() {
		return serverRetryAttempts;
	}

	public int getServerRetryInterval() {
		return serverRetryInterval;
	}
	
	public boolean isLocalOverrideEnabled() {
		return localOverrideEnabled;
	}
	
	public boolean isSandboxEnabled() {
		return sandboxEnabled;
	}

	public boolean isClasspathEnabled() {
		return classpathEnabled;
	}

	public boolean isSnapshotEnabled() {
		return snapshotEnabled;
	}
	
	public int getSnapshotAge() {
		return snapshotAge;
	}

	public boolean isPollingEnabled() {
		return pollingEnabled;
	}

	public int getPollingFrequency() {
		return pollingFrequency;
	}

	public boolean isPropertiesConfigCacheEnabled() {
		return propertiesConfigCacheEnabled;
	}
	
	public int getPropertiesConfigCacheTTL() {
		return propertiesConfigCacheTTL;
	}

	public int getTypedConfigCacheTTL() {
		return typedConfigCacheTTL;
	}
	
	public long getTypedConfigCacheMaxElements() {
		return typedConfigCacheMaxElements;
	}

	public int getScopesCacheTTL() {
		return scopesCacheTTL;
	}

	public int getConfigNamesCacheTTL() {
		return configNamesCacheTTL;
	}

	public int getProcessedChangeCacheTTL() {
		return processedChangeCacheTTL;
	}

	public String getScopeTemplate() {
		return scopeTemplate;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getDefaultConfigName() {
		return defaultConfigName;
	}

	public boolean isIntrospectionEnabled() {
		return introspectionEnabled;
	}
	
	public boolean isPrintSummaryOnChange() {
		return printSummaryOnChange;
	}
	
	public boolean isPrintDetailedSummary() {
		return printDetailedSummary;
	}

	public boolean isTelemetryEnabled() {
		return telemetryEnabled;
	}

	public boolean isToolingEnabled() {
		return toolingEnabled;
	}

	public String getCloudDc(String cloud) {
		// Returns null for an unknown cloud, or for any cloud once the mapping is blank.
		return cloudDcMappingCache.get(cloud);
	}
	
	/**
	 * Builds a report of this bean: the resolution order is the server config's client resolution,
	 * plus SYSTEM_PROPERTY when any override was captured, and every field-backed entry is written
	 * as a string.
	 */
	public ConfigurationResolution getRuntimeConfig() {
		ConfigurationResolution scmRuntime = new ConfigurationResolution();
		scmRuntime.setConfigName("scm-runtime");
		
		List<String> configResolutions = new ArrayList<>();
		if (scmServerConfig != null) {
			configResolutions.addAll(CommonUtil.convertToStringList(scmServerConfig.getClientResolution())); //Client resolution of scm-server config
		}
		if (!systemProperties.isEmpty()) {
			configResolutions.add(PropertyStoreType.SYSTEM_PROPERTY.name());
		}
		scmRuntime.setClientResolution(configResolutions);
		Properties scmRuntimeProperties = new Properties();
		for (SCMClientConfig clientConfig : SCMClientConfig.values()) { //Populate the resolved SCM property values
			if (clientConfig.getFieldName() == null) { //Skip convenience methods which does not have field
				continue;
			}
			Object fieldValue = getFieldValue(clientConfig);
			scmRuntimeProperties.setProperty(clientConfig.getPropertyName(), fieldValue == null ? NULL_VALUE : String.valueOf(fieldValue));
		}
		// Written after the loop so these two entries always carry the separately resolved URL and
		// the live access flag.
		scmRuntimeProperties.setProperty(SCMClientConfig.SCM_SERVER_URL.getPropertyName(), scmServerUrl);
		scmRuntimeProperties.setProperty(SCMClientConfig.SERVER_ACCESS_ENABLED.getPropertyName(), String.valueOf(isServerAccessEnabled()));
		scmRuntime.setResolvedProperties(scmRuntimeProperties);
		return scmRuntime;
	}
	
	/**
	 * Applies the server's live values through refresh, then the scope template, reparses the
	 * cloud mapping refresh may have changed, and registers a listener so later mapping changes
	 * reparse it.
	 */
	void setSCMServerConfiguration(ConfigurationImpl scmServerConfig) {
		this.scmServerConfig = scmServerConfig;
		refresh(scmServerConfig.getLiveProperties());
		String serverScopeTemplate = scmServerConfig.getString(SCMClientConfig.SCOPE_TEMPLATE.getPropertyName());
		// The scope template is taken from the server whenever it is non-blank, independently of
		// refresh's dynamic filter; only a captured system property keeps the local value.
		if (StringUtils.isNotBlank(serverScopeTemplate) && !systemProperties.containsKey(SCMClientConfig.SCOPE_TEMPLATE.getPropertyName())) {
			scopeTemplate = serverScopeTemplate;	
		}
		processCloudDcMapping(cloudDcMapping);
		scmServerConfig.addPropertyListener(SCMClientConfig.CLOUD_DC_MAPPING.getPropertyName(), new CloudDCMappingChangeListener());
	}
	
	//Note : Any change to be made here should also be reviewed with 'refresh' method
	synchronized void refreshServerChanges(List<ChangeLog> changeLogs) {
		Properties properties = new Properties();
		for (ChangeLog changeLog : changeLogs) {
			// Only additions and updates are applied; any other change type is ignored, so a key
			// removed on the server keeps its last value here.
			switch (changeLog.getChangeType()) {
				case ADDED:
				case UPDATED:
					properties.setProperty(changeLog.getKey(), changeLog.getNewValue());
					break;
			}
		}
		refresh(properties);
	}
	
	private void refresh(Properties properties) {
		for (SCMClientConfig clientConfig : SCMClientConfig.values()) {
			// Non-dynamic entries are only resolved at construction, so server values for them are
			// ignored.
			if (clientConfig.getFieldName() == null || !clientConfig.isDynamic()) { //Skip entries without a field and non-dynamic ones
				continue;
			}
			if (properties.containsKey(clientConfig.getPropertyName())) {
				String propertyName = clientConfig.getPropertyName();
				String serverPropValue = properties.getProperty(propertyName);
				//Ignore any change if SystemProperty is provided using corresponding property name
				if (clientConfig.isSystemPropertySupported() && systemProperties.containsKey(propertyName)) {
					LOG.info("Ignoring SCM Server resolved SCMClientConfig {}={} because of system property has value : {}", propertyName, serverPropValue, systemProperties.getProperty(propertyName));
				} else {
					setFieldValue(clientConfig, properties.getProperty(propertyName));
				}
			}
		}
	}
	
	private void setFieldValue(SCMClientConfig scmClientConfig, String strValue) {
		try {
			@SuppressWarnings("rawtypes")
			Class clazz = SCMClientConfigBean.class;
			Field field = clazz.getDeclaredField(scmClientConfig.getFieldName());
			field.setAccessible(true);
			// Conversion errors such as NumberFormatException for "abc" on an INTEGER entry are
			// wrapped into the ClientRuntimeException below along with the raw value.
			Object objValue = toValueType(scmClientConfig.getValueType(), strValue);
			field.set(this, objValue);
		} catch (Exception ex) {
			throw new ClientRuntimeException("Exception while setting SCMClientConfigBean." + scmClientConfig.getFieldName() 
			+ " field with value : " +  strValue, ex);
		}
	}
	
	private Object getFieldValue(SCMClientConfig scmClientConfig) {
		try {
			@SuppressWarnings("rawtypes")
			Class clazz = SCMClientConfigBean.class;
			Field field = clazz.getDeclaredField(scmClientConfig.getFieldName());
			field.setAccessible(true);
			return field.get(this);
		} catch (Exception ex) {
			// Failure is logged and reported as null, which getRuntimeConfig shows as [NULL]
			// instead of failing the whole report.
			LOG.error(ex, "Exception while getting SCMClientConfigBean.{} field value", scmClientConfig.getFieldName());
			return null;
		}
	}
	
	/**
	 * Maps a raw string to the entry's declared type; null stays null. Numbers and booleans are
	 * trimmed first, so " 30 " becomes 30. Boolean.parseBoolean yields false for anything but
	 * "true" in any case, so "yes" becomes false.
	 */
	private Object toValueType(SCMClientConfig.ValueType valueType, String strValue) {
		if (strValue == null) {
			return null;
		}
		switch (valueType) {
			case STRING: return strValue;
			case BOOLEAN: return Boolean.parseBoolean(strValue.trim());
			case INTEGER: return Integer.parseInt(strValue.trim());
			case LONG: return Long.parseLong(strValue.trim());
			case STRING_ARRAY: return CommonUtil.convertToStringArray(strValue);
			case STRING_LIST: return CommonUtil.convertToStringList(strValue);
			default: throw new IllegalArgumentException("Unsupported value type : " + valueType + " for value : " + strValue);
		}
	}

	private String readSystemProperty(SCMClientConfig scmConfig, String defaultValue, boolean resetBootstrap) {
		String propName = scmConfig.getPropertyName();
		String propValue = null;
		// Once captured, a key is served from systemProperties, so later changes to the JVM
		// property are not seen for that key.
		if (systemProperties.containsKey(propName)) {
			propValue = systemProperties.getProperty(propName);
		} else {
			propValue = System.getProperty(propName);
			if (propValue != null) {
				systemProperties.setProperty(propName, propValue);
			}
		}
		
		if (propValue != null) {
			LOG.info("Using overridden SystemProperty for {} as : {} ", propName, propValue);
			if (resetBootstrap) {
				//Override any existing value
				bootstrapConfig.setProperty(propName, propValue);
			}
		}
		// defaultValue is returned only when no system property exists; the constructor passes
		// null so it can fall through to bootstrap values.
		return propValue == null ? defaultValue : propValue;
	}
	
	private void processCloudDcMapping(String cloudDcMapping) {
		// A blank or null mapping empties the lookup; otherwise the parsed map replaces the old
		// one, e.g. {"c1":"dc1"} makes getCloudDc("c1") return "dc1".
		if (StringUtils.isBlank(cloudDcMapping)) {
			cloudDcMappingCache.clear();
		} else {
			cloudDcMappingCache = new Gson().fromJson(cloudDcMapping, MAP_TYPE);
		}
	}
	
	/**
	 * Registered by setSCMServerConfiguration for the cloudDcMapping key; each change reparses the
	 * new value, and a null or blank one clears the lookup.
	 */
	private class CloudDCMappingChangeListener extends ChangeListenerAdapter implements SystemChangeListener {
		@Override
		public void propertyChanged(String configName, ChangeLog changeLog, Context context) {
			LOG.info("Processing the cloudDcMapping for changed value : {}", changeLog.getNewValue());
			processCloudDcMapping(changeLog.getNewValue());			
		}
	}
}
