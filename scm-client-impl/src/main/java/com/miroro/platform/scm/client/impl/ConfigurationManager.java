/*
 * Resolves named property configurations for a context by layering several stores (sandbox,
 * server, snapshot, classpath and local overrides), caches each result, and builds typed
 * configuration proxies from JSON. The constructor loads the bootstrap properties and wires the
 * stores. bootStrapScm must run once after that: it fetches the client's own "scm" configuration,
 * applies it to the client config bean, creates the TTL caches and starts polling. Caches and
 * fields that bootStrapScm creates stay null until it has run. A single-thread scheduler reruns a
 * polling task that refreshes expired configs, asks the server for changes, and applies log,
 * invalidate or clear actions, recording each handled change in a TTL cache. A listener on the
 * "scm" configuration retunes polling, cache TTLs and snapshot age when those settings change.
 */
package com.miroro.platform.scm.client.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.ConfigurationInfo;
import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.impl.BaseContext;
import com.miroro.platform.scm.client.context.impl.ToolingContext;
import com.miroro.platform.scm.client.exception.ClientException;
import com.miroro.platform.scm.client.exception.ClientRuntimeException;
import com.miroro.platform.scm.client.exception.NoSuchConfigurationException;
import com.miroro.platform.scm.client.listener.ChangeListenerAdapter;
import com.miroro.platform.scm.client.listener.ChangeLog;
import com.miroro.platform.scm.client.proxy.CustomInvocationHandler;
import com.miroro.platform.scm.client.storage.ChangeNotificationStore;
import com.miroro.platform.scm.client.storage.ClasspathPropertyStoreImpl;
import com.miroro.platform.scm.client.storage.ConfigurationStore;
import com.miroro.platform.scm.client.storage.LocalOverridePropertyStoreImpl;
import com.miroro.platform.scm.client.storage.PropertyFetchStatus;
import com.miroro.platform.scm.client.storage.PropertyStore;
import com.miroro.platform.scm.client.storage.PropertyStoreType;
import com.miroro.platform.scm.client.storage.SandboxPropertyStoreImpl;
import com.miroro.platform.scm.client.storage.SnapshotPropertyStoreImpl;
import com.miroro.platform.scm.client.storage.SnapshotStore;
import com.miroro.platform.scm.client.storage.server.ScmServerStoreImpl;
import com.miroro.platform.scm.client.telemetry.BootstrapTelemetryRunnable;
import com.miroro.platform.scm.client.telemetry.ConfigurationResolutionRunnable;
import com.miroro.platform.services.scm.dto.Change;
import com.miroro.platform.services.scm.dto.GetChangesResponse;
import com.miroro.platform.services.scm.dto.GetTypedConfigurationResponse;
import com.miroro.platform.services.scm.enums.ScopeTemplate;
import com.miroro.platform.services.scm.framework.async.AsyncBatchExecutor;
import com.miroro.platform.services.scm.framework.async.AsyncBatchExecutorConfig;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.telemetry.dto.ResponseTimes;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration Manager orchestrates all the layered property lookups and
 * initiates all the process related to identification of context and creation
 * of configurations and ensures all the configurations are fetched and cached
 * correctly thereby keeping the cache warm.
 * <p>
 * It is also responsible for polling for any changes to the configurations.
 * Bootstrapping the SCM is also carried out by ConfigurationManager. Factory
 * class to creates new contexts and configurations
 * 
 */
public final class ConfigurationManager {

	private static final Logger LOG = LoggerFactory
			.getLogger(ConfigurationManager.class);

	private static final String POLLING_THREAD_NAME = "scm-polling-thread";

	private static final String POLLING_THREAD_POOL_NAME = "scm-polling-pool";

	private static final String TELEMETRY_THREAD_NAME = "scm-telemetry";

	/**
	 * Key under which a typed configuration's JSON string is written to, and read back from, the
	 * snapshot store's Properties.
	 */
	private static final String TYPED_CONFIG_PROP_NAME = "configJson";

	/**
	 * Runs the telemetry runnables queued by postTelemetryData and postBootstrapTelemetryData on a
	 * single daemon worker with a queue of 25 entries; shutdown stops it.
	 */
	private AsyncBatchExecutor telemetryAsyncExecutor = new AsyncBatchExecutor(
			AsyncBatchExecutorConfig.getDefaultConfig().queueSize(25)
					.threadPoolSize(1).responseWaitTime(5000).daemon(true)
					.threadPoolPrefix(TELEMETRY_THREAD_NAME));

	/**
	 * Created only by the first schedulePolling(true) call, and only when polling may run;
	 * otherwise it stays null, which cancelPolling checks before shutting it down.
	 */
	private ScheduledExecutorService timer = null;

	/**
	 * In this code it is only handed to the timer as a Runnable and is never started as a thread
	 * of its own. The listener replaces it with a fresh instance when polling is re-enabled or its
	 * frequency changes.
	 */
	private ChangePollingThread pollingThread = new ChangePollingThread();

	/**
	 * Set by cancelPolling and never reset here, so once it is true schedulePolling never
	 * schedules another run.
	 */
	private boolean stopPolling = false;

	private ContextDiscovery contextDiscovery;

	/**
	 * Template that getNewContext copies. Its lock state also serves as the done flag of
	 * bootStrapScm, which is what makes bootstrap run only once.
	 */
	private BaseContext referenceContext;

	/**
	 * Copy of the reference context with service scm-app. It is locked in the constructor and used
	 * to fetch and cache the "scm" configuration.
	 */
	private BaseContext scmContext;

	private SCMClientConfigBean scmClientConfigBean;

	/**
	 * The scopeTemplate cached for all requested services.
	 */
	private Map<String, String> scopeTemplateCache = new ConcurrentHashMap<String, String>(
			5);

	/**
	 * Keyed by context, config name and lookup order. It also keeps configurations that came back
	 * empty, so a lookup that found nothing is remembered.
	 */
	private PropertiesConfigurationCache propertiesConfigCache = new PropertiesConfigurationCache();

	/**
	 * Created in bootStrapScm with TTL and maximum size from the client config. Only responses
	 * that produced a proxy are stored in it.
	 */
	private TypedConfigurationCache typedConfigCache;

	/**
	 * Caches for getScopes and getConfigNames API Calls
	 */
	private ScopesCache scopesCache;

	/**
	 * Keyed by service plus scope, with a TTL from the client config that the listener can change.
	 */
	private ConfigNamesCache configNamesCache;

	/**
	 * Keeps track of processed changes. It prevents the doubly processing of
	 * the changes. The cache entries as set to expire after
	 * SCMClientConfig.PROCESSED_CHANGE_CACHE_TTL.
	 */
	private Cache<Change, Change> processedChanges;

	/**
	 * The "scm" configuration fetched during bootstrap. Its properties feed the client config
	 * bean, and its listener retunes polling and caches. postTelemetryData recognises it by
	 * equality.
	 */
	private ConfigurationImpl scmServerConfig;

	private PropertyStore sandboxStore = new SandboxPropertyStoreImpl();

	/**
	 * Built as ScmServerStoreImpl. It is cast to that type for the tooling calls and to
	 * ChangeNotificationStore for polling.
	 */
	private PropertyStore serverStore = new ScmServerStoreImpl();

	/**
	 * Created in the constructor, keyed to the discovered application name.
	 */
	private SnapshotStore snapshotStore = null;

	private PropertyStore classpathStore = new ClasspathPropertyStoreImpl();

	private PropertyStore localOverrideStore = new LocalOverridePropertyStoreImpl();

	/**
	 * The same object as serverStore, seen through the configuration interface. Typed and batch
	 * fetches go through it.
	 */
	private ConfigurationStore configurationStore = (ConfigurationStore) serverStore;

	/**
	 * Prepares everything that does not need the server: the reference and scm-app contexts, the
	 * bootstrap properties, and the manager reference of the classpath, local override, snapshot
	 * and sandbox stores. The server store gets its manager only in bootStrapScm. A missing
	 * resource or a read failure throws ClientRuntimeException, so no manager exists without
	 * bootstrap properties.
	 */
	public ConfigurationManager(ContextDiscovery contextDiscovery) {
		this.contextDiscovery = contextDiscovery;
		this.referenceContext = new BaseContext(this, contextDiscovery);
		// Platform : The default scopeTemplate is platform scmApp. That's why
		// default scopeTemplate is populated for scm-app service.
		scopeTemplateCache.put("scm-app", ScopeTemplate.getDefaultTemplate());

		LOG.info("=============================================");
		LOG.info("SCM: {}", contextDiscovery);
		LOG.info("=============================================");
		snapshotStore = new SnapshotPropertyStoreImpl(
				contextDiscovery.getAppName());

		// Prepare the scmContext for scm-app
		this.scmContext = new BaseContext(referenceContext);
		this.scmContext.setService("scm-app");
		// Locking keeps the scm-app context fixed, so every "scm" fetch and cache entry made
		// through it uses the same key.
		this.scmContext.lockState();

		// Load the bootstrap properties
		InputStream inStream = ConfigurationManager.class
				.getResourceAsStream("scm.properties");
		// getResourceAsStream with a relative name resolves against this class's package, so
		// scm.properties must be on the classpath beside the class; without it bootstrap cannot
		// continue.
		if (inStream == null) {
			throw new ClientRuntimeException(
					"File scm.properties was not found. SCM can not be bootstraped");
		}
		try {
			Properties bootstrapProperties = new Properties();
			bootstrapProperties.load(inStream);
			PropertyFetchResponse fetchResponse = new PropertyFetchResponse();
			fetchResponse.addClientResolution(PropertyStoreType.CLASSPATH);
			fetchResponse.setProperties(bootstrapProperties);
			// The bean built from discovery data and bootstrap properties supplies the flags read
			// later: sandbox, server access, snapshot, classpath, local override, polling and
			// telemetry.
			this.scmClientConfigBean = new SCMClientConfigBean(contextDiscovery,
					bootstrapProperties);
		} catch (IOException e) {
			throw new ClientRuntimeException(
					"SCM could not be bootstraped", e);
		}

		// The server store is left out here and wired in bootStrapScm, just before its first use.
		classpathStore.setConfigurationManager(this);
		localOverrideStore.setConfigurationManager(this);
		snapshotStore.setConfigurationManager(this);
		sandboxStore.setConfigurationManager(this);

	}

	/**
	 * Runs once: the reference context's lock is checked first and set last, so later calls only
	 * log. The order of steps matters. Caches start with bootstrap TTLs. The consumer's fallback
	 * scopeTemplate is cached before the "scm" fetch. The server's "scm" configuration is then
	 * fetched and applied to the bean. Only after that are the TTLs, polling and typed cache set
	 * from the merged values.
	 */
	public void bootStrapScm() {
		if (referenceContext.isLocked()) {
			LOG.info("ConfigurationManager is already bootstraped");
			return;
		}

		serverStore.setConfigurationManager(this);
		// Created with bootstrap TTLs so they exist before the server's values are known; the TTLs
		// are reset after the "scm" configuration is applied.
		this.scopesCache = new ScopesCache(scmClientConfigBean.getScopesCacheTTL());
		this.configNamesCache = new ConfigNamesCache(scmClientConfigBean.getConfigNamesCacheTTL());

		String consumer = referenceContext.getConsumer();
		/*
		 * Fallback is always available independent of server.( Server might
		 * return incorrect scopeTemplate)
		 */
		scopeTemplateCache.put(consumer, scmClientConfigBean.getScopeTemplate());

		// Ensure dependent fields in referenceContext are populated.
		referenceContext.ensureScopeTemplate(consumer);

		// Lookup the scm configuration from server
		PropertyFetchResponse propResponse = fetchProperties(scmContext, "scm",
				LookupOrder.CONSUMER_PROVIDER);

		// Post resolution telemetry
		propResponse.setConfigResolutionReason(ConfigResolutionReason.REQUEST);

		// Wrapped and cached under the scm-app context with CONSUMER_PROVIDER, so a later
		// getConfiguration for the same context, name and order gets this object from the cache.
		this.scmServerConfig = new ConfigurationImpl(scmContext, this, "scm",
				propResponse, LookupOrder.CONSUMER_PROVIDER);
		// Add to config cache with other services configurations.
		propertiesConfigCache.put(scmContext, "scm", scmServerConfig,
				LookupOrder.CONSUMER_PROVIDER);
		// Read properties from scm server configuration and set the doamin
		// specific variables

		scmClientConfigBean.setSCMServerConfiguration(scmServerConfig);
		LOG.info(
				"Final scopeTemplate value to be used for consumer : {}, "
						+ "for the life of JVM is : {} ", consumer,
				scmClientConfigBean.getScopeTemplate());
		// Cached again after the server config is applied, so a scopeTemplate from the server
		// replaces the fallback put before the fetch; ensureScopeTemplate then refreshes the
		// reference context with it.
		scopeTemplateCache.put(consumer, scmClientConfigBean.getScopeTemplate());
		referenceContext.ensureScopeTemplate(consumer);

		// Must exist before the first poll runs, which is why it is built before schedulePolling.
		// Entries expire a number of seconds after being written, as set by the bean.
		this.processedChanges = CacheBuilder
				.newBuilder()
				.expireAfterWrite(
						scmClientConfigBean.getProcessedChangeCacheTTL(),
						TimeUnit.SECONDS).build();

		// if its first time then, start a scheduler to trigger the polling
		schedulePolling(true);
		// Updating cache timeouts from scm server response
		scopesCache.setTtl(scmClientConfigBean.getScopesCacheTTL());
		configNamesCache.setTtl(scmClientConfigBean.getConfigNamesCacheTTL());

		// The listener is attached only after polling is scheduled, so a polling change it reports
		// can replace the scheduled instance.
		scmServerConfig.addConfigurationListener(new SCMConfigChangeListener());

		// Created at this point, after the bean holds server values; getTypedConfiguration depends
		// on this field being set.
		this.typedConfigCache = new TypedConfigurationCache(
				scmClientConfigBean.getTypedConfigCacheTTL(),
				scmClientConfigBean.getTypedConfigCacheMaxElements());

		// Locking marks bootstrap as done; a second call to bootStrapScm returns at the first
		// check.
		this.referenceContext.lockState();

		// Sends the snapshot store's telemetry and the resolution of the "scm" configuration, if
		// telemetry is enabled.
		postBootstrapTelemetryData();
		LOG.info("SCM Configuration bootstrapped successfully.");
	}

	public ContextDiscovery getContextDiscovery() {
		return contextDiscovery;
	}

	/**
	 * Get a Context with default values for service name and consumer name. The
	 * service name and consumer name can be changed later based on the
	 * configuration requested scope name is set to null.
	 * 
	 */
	public Context getNewContext() {
		// Each call returns a fresh copy, so changes to one context do not leak into the template
		// or into other contexts.
		return new BaseContext(referenceContext);
	}

	/**
	 * Gets the new context where in settings like consumer name and service name
	 * are populated from a previously created context.
	 * 
	 * @param context
	 *            The previously created context
	 * @return The context with default values for all context fields except
	 *         serviceName, consumer name and version
	 */
	public Context getNewContext(Context context) {
		return new BaseContext(context);
	}

	/**
	 * Get the consumer specific scopeTemplate. If the service is not present in
	 * the cache, the scopeTemplate for the service will be fetched from the SCM
	 * server. If SCM server can not be contacted or if the consumer does not
	 * have any scopeTemplate set up, the default scopeTemplate will be used as
	 * within platform. The fetched scopeTemplate will be put into scopeTemplate
	 * cache for future lookups. If serviceName is null, the default
	 * scopeTemplate will be returned.
	 * 
	 * @param serviceName
	 * @return
	 */
	public String getScopeTemplate(String serviceName) {
		// A null service returns the default without caching anything.
		if (serviceName == null) {
			return ScopeTemplate.getDefaultTemplate();
		}
		// scm-app is seeded in the constructor and the consumer during bootstrap, so those two
		// never trigger a server lookup here.
		String scopeTemplate = scopeTemplateCache.get(serviceName);
		if (scopeTemplate == null) {
			// Asks scm-app for the "scm" configuration with the requested service as consumer,
			// using the CONSUMER lookup order only.
			BaseContext providerContext = (BaseContext) getNewContext();
			providerContext.setConsumer(serviceName);
			providerContext.setService("scm-app");

			PropertyFetchResponse fetchResponse = fetchProperties(providerContext,
					"scm", LookupOrder.CONSUMER);

			// The template is read only when some store resolved the fetch and returned
			// properties. For example, an empty server answer leaves it null, and it falls back to
			// the default.
			if (CommonUtil.hasData(fetchResponse.getClientResolution())
					&& CommonUtil.hasData(fetchResponse.getProperties())) {
				scopeTemplate = fetchResponse.getProperties().getProperty(
						SCMClientConfig.SCOPE_TEMPLATE.getPropertyName());
			}

			if (scopeTemplate == null) {
				scopeTemplate = ScopeTemplate.getDefaultTemplate();
			}
			LOG.info("Caching scopeTemplate : {} for service : {}",
					scopeTemplate, serviceName);
			// The default is cached as well. A lookup that fell back once keeps that default for
			// this service, since no entry is removed here.
			scopeTemplateCache.put(serviceName, scopeTemplate);
		}
		LOG.debug("Returning scopeTemplate : {} for service : {}",
				scopeTemplate, serviceName);

		return scopeTemplate;
	}

	
	public Map<CacheKey, ConfigurationImpl> getConfigCacheAsMap() {
		// Read-only view of the cache's map; callers cannot add or remove entries through it.
		return Collections.unmodifiableMap(propertiesConfigCache.asMap());
	}

	public SCMClientConfigBean getClientConfig() {
		return scmClientConfigBean;
	}

	/**
	 * Scopes are cached per service with a TTL in seconds taken from the
	 * client config, which is populated from the SCM Server Config.
	 * 
	 */
	public List<String> getScopes(String service) {
		// Throws RuntimeException unless the client config has tooling enabled.
		assertToolingClient("getScopes is allowed for tooling purposes only.");

		// A null from the cache counts as a miss and leads to a server call.
		List<String> scopes = scopesCache.get(service);
		LOG.debug("SCM Tooling: Scopes for service: {} from cache", service);
		if (scopes == null) {
			try {
				LOG.debug("SCM Tooling: Getting Scopes from server for service: {}", service);
				// The cast holds because serverStore is always built as ScmServerStoreImpl.
				scopes = ((ScmServerStoreImpl) serverStore).getScopes(service);
			} catch (Exception e) {
				// Scopes is tooling utility, client should not crash if it's not
				// able to fetch scopes.
				LOG.error("SCM Tooling: Error while fetching scopes for service: "
						+ service, e);
			}
			// In case of scopes is null, we need to cache some dummy list.
			scopes = (scopes == null) ? (new ArrayList<String>()) : scopes;

			LOG.debug("SCM Tooling: Putting Scopes for service: {} into cache : {}", service, scopes);
			// On failure an empty list is cached. The server is then not asked again until the
			// cache drops the entry or flushScopes clears it.
			scopesCache.put(service, scopes);
		}
		return scopes;
	}

	/**
	 * Config names are cached per key (service+scope) with a TTL in seconds
	 * taken from the client config.
	 * 
	 */
	public List<ConfigurationInfo> getConfigNames(String service,
			String scope) {
		assertToolingClient("getConfigNames is allowed for tooling purposes only.");

		// The key pairs service and scope, so the same service with a different scope is cached
		// separately.
		ConfigNamesCache.ConfigNamesCacheKey key = new ConfigNamesCache.ConfigNamesCacheKey(service, scope);
		List<ConfigurationInfo> configNames = configNamesCache.get(key);
		LOG.debug("SCM Tooling: ConfigNames for service: {} and scope: {} from cache", service, scope);
		if (configNames == null) {
			try {
				LOG.debug("SCM Tooling: Getting config names from server for service: {} and scope: {}", service, scope);
				configNames = ((ScmServerStoreImpl) serverStore)
						.getConfigNames(service, scope);
			} catch (Exception e) {
				// configName API is tooling utility, client should not crash if
				// it's not able to fetch config names.
				LOG.error(e,"SCM Tooling: Error while fetching config names for service: {} and scope: {}", service, scope);
			}
			// A failed or null fetch caches an empty list, just as getScopes does, so callers
			// always get a non-null list.
			configNames = (configNames == null) ? (new ArrayList<ConfigurationInfo>())
					: configNames;
			LOG.debug("SCM Tooling: Putting config names for service: {} and scope: {} into cache: {}",service, scope, configNames);
			configNamesCache.put(key, configNames);
		}
		return configNames;
	}

	/**
	 * Returns the cached or freshly resolved properties configuration. It returns null for a null
	 * context, for a blank name with no default, or when no store supplied anything. Context
	 * properties are cleared and the context locked first, so the cache key comes from a fixed
	 * context. The lookup order must match the name suffix, and is deduced from the suffix when
	 * null.
	 */
	public Configuration getConfiguration(Context context, String configName,
			LookupOrder lookupOrder) {	
		if(context == null){
			return null;
		}
		// Tooling contexts are rejected with RuntimeException unless the client has tooling
		// enabled.
		if (context instanceof ToolingContext) {
			assertToolingClient("ToolingContext can be used only when you app is enabled as Tooling Client");
		}
		
		if (CommonUtil.hasData(context.getContextProperties())) {
			/*
			 * configuration wrapper ensures that context properties 
			 * are never sent to server implicitly by also ensuring 
			 * correct serviceName is set.
			 */
			((BaseContext)context).clearContextProperties();
		}
		/*
		 * If someone requested a configuration using a context, seal the context from 
		 * future modifications. It does not affect the typed config context properties
		 */
		((BaseContext)context).lockState();
		
		// isBlank treats null, empty and whitespace-only names alike, so each of them falls back
		// to the default name.
		if (StringUtils.isBlank(configName)) {
			// Try to use the default config name
			configName = scmClientConfigBean.getDefaultConfigName();
			LOG.debug("Configuration name not provided using default config name  {} ",configName);
		}
		// if still no configName available return null.
		if (StringUtils.isBlank(configName)) {
			LOG.warn("Configuration name not provided and no default config name set returning null");
			return null;
		}
		// If configuration is suffixed with -final, -provider, or -client,
		// a different lookupOrder fails.
		if (!validLookupOrder(configName, lookupOrder)) {
			// Example: "reports-final" with PROVIDER is rejected. The same name with a null order
			// passes and is deduced as FINAL.
			throw new ClientRuntimeException("Configuration name "
					+ configName
					+ " and LookupOrder "
					+ lookupOrder
					+ " combination is not valid.\n"
					+ "Make sure if \n"
					+ "\t1. configName ends with -final, then LookupOrder is FINAL\n"
					+ "\t2. configName ends with -client, then LookupOrder is CLIENT\n"
					+ "\t3. configName ends with -provider, then LookupOrder is PROVIDER\n");
		}

		if (lookupOrder == null) {
			// Deduction runs only after validation, which accepts any name when the order is null.
			lookupOrder = deduceLookupOrder(configName);
		}
		
		LOG.debug("Fetching configuration from cache for config : {}",
				configName);
		// The lookup order is part of the key, so one name requested with two orders yields two
		// separate entries.
		ConfigurationImpl config = propertiesConfigCache.get(context,
				configName, lookupOrder);

		// An empty entry records an earlier lookup that found nothing and is returned as null.
		// Expired entries are still handed out; the polling task's refreshExpiredConfigs refreshes
		// them.
		if (config != null) {
			// cache hit. returns null if value not present
			if (config.isEmpty()) {
				LOG.debug(
						"Cache hit. Configuration does not exists for config : {}",
						configName);
				return null;
			}
			LOG.debug(
					"Cache hit. Configuration found in cache for config : {}, expired : {}",
					configName, config.isExpired());
			return config;
		}

		LOG.debug("Cache miss. Configuration not found in cache for config : {}",
				configName);

		long start = System.currentTimeMillis();
		LOG.info(
				"Fetching non-cached configuration from property stores for config : {}, lookupOrder : {}",
				configName, lookupOrder);
		// Misses go through the full store layering in fetchProperties.
		PropertyFetchResponse fetchResponse = fetchProperties(context,
				configName, lookupOrder);

		// Post resolution telemetry
		fetchResponse.setConfigResolutionReason(ConfigResolutionReason.REQUEST);

		LOG.debug("Fetch properties time : {}",
				(System.currentTimeMillis() - start));
		config = new ConfigurationImpl(context, this, configName,
				fetchResponse, lookupOrder);
		// Cached before the empty check, which is what lets later requests for a missing
		// configuration hit the cache instead of the stores.
		propertiesConfigCache.put(context, configName, config, lookupOrder);

		// Even though the empty configuration is now cached, the caller gets null.
		if (!CommonUtil.hasData(fetchResponse.getProperties())) {
			LOG.info("Configuration not found in any store for config : {}",
					configName);
			return null;
		}
		LOG.info("Created and cached new configuration for config : {}",
				configName);
		return config;
	}

	/**
	 * Checks run in this order. A null context, or one without context properties, gets a single
	 * empty Properties for the class (a null context first gets a fresh one). A null version
	 * throws. A null class returns null. The context must hold
	 * properties for exactly one class, and a class with other than one Properties entry returns
	 * null. Only built proxies are cached, so a missing or unparsable config is fetched again on
	 * every call.
	 */
	public <T> T getTypedConfiguration(Context context, Class<T> configClass) {
		if (context == null) {
			context = getNewContext();	
		}
		if (!CommonUtil.hasData(context.getContextProperties())) {
			context.addContextProperties(configClass, new Properties());
		}
		if (context.getVersion() == null){
			throw new ClientRuntimeException(
					"App Version is mandatory for requested configuration");
		}
		

		if (configClass == null) {
			return null;
		}

		// Only one class may have context properties. Example: a context with properties for two
		// classes returns null even when one of them is configClass.
		if (context.getContextProperties().size() != 1) {
			return null;
		}
		// That key must be configClass with exactly one Properties entry. fetchTypedConfig passes
		// that Properties to the server response to choose the matching JSON.
		List<Properties> contextProperties = context
				.getContextProperties(configClass);
		if ((contextProperties == null) || (contextProperties.size() != 1)){
			LOG.warn("Too many context properties for configuration {}",
					configClass);
			return null;
		}

		String configName = configClass.getName();
		LOG.debug("Fetching typed configuration from cache for config : {}",
				configName);

		// Looks up by context and class; only earlier successful builds can be found.
		T config = typedConfigCache.get(context, configClass);
		if (config != null) {
			LOG.debug(
					"Cache hit. Typed Configuration found in cache for config : {}",
					configName);
			return config;
		}

		LOG.debug(
				"Cache miss. Typed configuration not found in cache for config : {}",
				configName);

		long start = System.currentTimeMillis();
		LOG.info(
				"Fetching non-cached typed configuration from property stores for config : {}",
				configName);
		TypedConfigFetchResponse<T> fetchResponse = fetchTypedConfig(context,
				configClass);
		LOG.debug("Fetch properties time : {}",
				(System.currentTimeMillis() - start));
		// A null JSON means no store resolved it. A parse failure in createTypedConfigProxy also
		// leaves config null, so both end in the not-found branch.
		if (fetchResponse.getConfigJson() != null) {
			config = createTypedConfigProxy(configClass,
					fetchResponse.getConfigJson());
			fetchResponse.setConfiguration(config);
		}
		if (config != null) {
			// put in cache only in client resolution flow
			typedConfigCache.put(context, fetchResponse);
			LOG.info("Created and cached new typed configuration for config : {}",
					configName);
		} else {
			LOG.info("Typed Configuration not found in any store for config : {}",
					configName);
		}
		return config;

	}

	/**
	 * Fetches typed configurations for every class in the context with one store call, then
	 * rebuilds each response's proxy. Null lists and classes the context class loader cannot load
	 * are skipped, so their responses have no proxy. Any failure, a missing configuration
	 * included, is logged and null is returned. Neither cache is touched here, and no snapshot
	 * fallback applies.
	 */
	public Batch getConfigurations(Context context) {
		try {
			// The cast relies on the configuration store returning a BatchImpl; any other type
			// lands in the generic catch and gives null.
			BatchImpl batch = (BatchImpl) configurationStore
					.getConfigurations(context);
			Map<String, List<TypedConfigFetchResponse<?>>> configMap = batch
					.getConfigurations();
			for (Map.Entry<String, List<TypedConfigFetchResponse<?>>> entry : configMap
					.entrySet()) {
				String className = entry.getKey();
				List<TypedConfigFetchResponse<?>> configs = entry.getValue();
				if (configs == null) {
					continue;
				}
				Class<?> configClass = null;
				try {
					// Loaded through the calling thread's context class loader, so the interface
					// must be visible to that loader.
					configClass = Thread.currentThread()
							.getContextClassLoader().loadClass(className);
				} catch (Exception ex) {
					continue;
				}

				for (TypedConfigFetchResponse<?> config : configs) {
					ensureTypedConfigFetchResponse(configClass, config);
				}
			}
			return batch;
		} catch (NoSuchConfigurationException nEx) {
			LOG.info("One or more configuration not found while fetching batch typed config from server : {}", context.getContextProperties().keySet());			
		} catch (Exception ex) {
			LOG.error("Error while fetching batch typed config from server : {}, errorMessage : {}", context.getContextProperties().keySet(), ex.getMessage());			
		}
		return null;
	}

	public void flushScopes() {
		assertToolingClient("flushScopes is allowed for tooling purposes only.");
		scopesCache.clear();
	}

	public void flushConfigNames() {
		assertToolingClient("flushConfigNames is allowed for tooling purposes only.");
		configNamesCache.clear();
	}

	public void flushPropertiesCache() {
		// No tooling check applies here; after clearing, each getConfiguration goes back to the
		// stores.
		propertiesConfigCache.clear();
	}

	/**
	 * Stops polling for good: stopPolling stays true and the cancelled polling instance does not
	 * reschedule. shutdownNow also drops a pending poll. The telemetry executor stops as well.
	 */
	public void shutdown() {
		LOG.info("Initiating ConfigurationManager shutdown");
		LOG.info("Shutting down telemetery executor service");
		telemetryAsyncExecutor.shutdown();
		cancelPolling();
	}

	/**
	 * Stops polling for good, leaving the telemetry executor running. Also reached from
	 * schedulePolling when polling cannot run.
	 */
	private void cancelPolling() {
		stopPolling = true;
		if (pollingThread != null) {
			LOG.info("Cancelling polling thread");
			// The flag is read when this instance runs. A run already under way finishes its work,
			// then skips rescheduling in its finally block.
			pollingThread.cancel();
		}
		if (timer != null && !timer.isShutdown()) {
			LOG.info("Shutting down polling timer : {}", timer);
			// shutdownNow interrupts a running task and drops the queued one. stopPolling is set
			// first, so schedulePolling never tries to schedule on the shut timer.
			timer.shutdownNow();
		}
	}

	/**
	 * Post the actual telemetry data asynchronously.
	 * 
	 * @param config
	 *            The Configuration for which data needs to be posted.
	 */
	void postTelemetryData(Configuration config) {
		// The "scm" configuration gets two runnables, one with the runtime client config and one
		// for the configuration itself; any other configuration gets only the second.
		if (scmClientConfigBean.isTelemetryEnabled()) {
			if (config.equals(this.scmServerConfig)) {
				ConfigurationResolutionRunnable crr = new ConfigurationResolutionRunnable(
						getClientConfig().getRuntimeConfig(), config, serverStore);
				telemetryAsyncExecutor.submitRunnable(crr);
			}
			ConfigurationResolutionRunnable tr = new ConfigurationResolutionRunnable(
					config, serverStore);
			telemetryAsyncExecutor.submitRunnable(tr);

		}
	}

	/**
	 * Post the bootstrap telemetry data asynchronously.
	 */
	void postBootstrapTelemetryData() {
		// Telemetry is skipped entirely unless the bean enables it. The bootstrap runnable carries
		// the snapshot store's data keyed by its store type name. A second runnable then reports
		// the resolution of the "scm" configuration, so scmServerConfig must already be set.
		if (scmClientConfigBean.isTelemetryEnabled()) {
			Map<String, Map<String, Object>> storeTelemetry = new HashMap<String, Map<String, Object>>(
					1);
			Map<String, Object> snapshotStoreTelemetryData = snapshotStore
					.getTelemetryData();
			storeTelemetry.put(snapshotStore.getStoreType().name(),
					snapshotStoreTelemetryData);

			BootstrapTelemetryRunnable btr = new BootstrapTelemetryRunnable(
					storeTelemetry, serverStore);
			telemetryAsyncExecutor.submitRunnable(btr);

			ConfigurationResolutionRunnable crr = new ConfigurationResolutionRunnable(
					getClientConfig().getRuntimeConfig(), scmServerConfig, serverStore);
			telemetryAsyncExecutor.submitRunnable(crr);
		}

	}

	/**
	 * Builds one Properties by passing a shared aggregator to each store, and records in the
	 * response which stores contributed. Sandbox results short-circuit everything. Otherwise the
	 * server is asked first: on failure snapshot then classpath are tried, on no-such-config only
	 * classpath. With server access off, snapshot then classpath are tried. Local overrides are
	 * applied last to a non-empty result. The "scm" configuration starts from bootstrap values and
	 * skips classpath and local overrides.
	 */
	PropertyFetchResponse fetchProperties(Context context,
			String configName, LookupOrder lookupOrder) {
		long startTime = System.currentTimeMillis();
		PropertyFetchResponse fetchResponse = new PropertyFetchResponse();
		Properties aggregator = new Properties();
		// Marks the client's own configuration, which gets bootstrap seeding and skips the
		// classpath and local override layers.
		boolean fetchingScmConfig = configName.equals("scm");
		if (fetchingScmConfig) {
			// For "scm" the aggregator holds bootstrap values before any store is consulted.
			scmClientConfigBean.populateBootstrapConfig(aggregator);
		}

		// Sandbox
		if ((!((BaseContext)context).isProd()) && scmClientConfigBean.isSandboxEnabled()) {
			LOG.info("Looking in the sandbox for config : {}", configName);
			// The sandbox fills its own Properties, so an empty or failed result leaves the
			// aggregator untouched. Only an OKAY result with at least one property is merged.
			Properties sandboxProps = new Properties();
			PropertyFetchStatus status = this.sandboxStore.fetchProperties(
					context, configName, sandboxProps, lookupOrder,
					fetchResponse);
			LOG.info("Sandbox returned status {} for config : {}", status,
					configName);

			/*
			 * If sandbox returned some properties, then it should be the only
			 * one used in the current JVM session for this config.
			 */
			if (status == PropertyFetchStatus.OKAY
					&& sandboxProps.size() > 0) {
				aggregator.putAll(sandboxProps);
				fetchResponse.addClientResolution(sandboxStore.getStoreType());
				fetchResponse.setProperties(aggregator);
				LOG.info(
						"Using Sandbox properties for config : {}, propertiesCount : {}",
						configName, aggregator.size());
				// This early return skips the server, snapshot and local override layers entirely.
				setProcessingTimes(fetchResponse, (System.currentTimeMillis() - startTime));
				return fetchResponse;
			}
		}

			// The server store writes straight into the aggregator.
			if (scmClientConfigBean.isServerAccessEnabled()) {
				LOG.info("Looking on the server for config : {}", configName);
				long start = System.currentTimeMillis();
				PropertyFetchStatus status = this.serverStore.fetchProperties(
						context, configName, aggregator, lookupOrder,
						fetchResponse);
				LOG.debug("Server processing time for config : {} is {}",
						configName, (System.currentTimeMillis() - start));
				switch (status) {
				case OKAY:
					LOG.info("Server returned status {} for config: {}", status,
							configName);
					// On success the full aggregator, with bootstrap values for "scm", is saved as
					// the snapshot that a later outage falls back to.
					if (scmClientConfigBean.isSnapshotEnabled()) {
						LOG.debug(
								"Storing properties in snapshot store for config : {}",
								configName);
						snapshotStore.store(context, configName, lookupOrder,
								aggregator);
					}
					fetchResponse.addClientResolution(serverStore.getStoreType());
					break;
				// Fallback chain: the snapshot if enabled, and classpath only if the snapshot did
				// not return OKAY. With the snapshot disabled, classpath is tried directly.
				// Classpath never applies to "scm".
				case FAILED:
					LOG.info(
							"Server returned status {}. Trying fallback options for config : {}",
							status, configName);
					if (scmClientConfigBean.isSnapshotEnabled()) {
						LOG.info("Trying snapshot for config : {}", configName);
						PropertyFetchStatus snapShotStatus = snapshotStore
								.fetchProperties(context, configName,
										aggregator, lookupOrder, fetchResponse);
						if (snapShotStatus != PropertyFetchStatus.OKAY) {
							LOG.info("Snapshot returned status {} for config : {}",
									snapShotStatus, configName);
							if (!fetchingScmConfig
									&& scmClientConfigBean.isClasspathEnabled()) {
								LOG.info("Looking in classpath for config : {}",
										configName);
								PropertyFetchStatus classPathStatus = classpathStore
										.fetchProperties(context, configName,
												aggregator, lookupOrder,
												fetchResponse);
								LOG.info("Classpath returned status {} for config : {}",
										classPathStatus, configName);
								if (classPathStatus == PropertyFetchStatus.OKAY) {
									fetchResponse
											.addClientResolution(classpathStore
													.getStoreType());
								}
							}
						} else {
							LOG.info("Snapshot returned status {} for config : {}",
									snapShotStatus, configName);
							fetchResponse.addClientResolution(snapshotStore
									.getStoreType());
						}
					} else if (!fetchingScmConfig
							&& scmClientConfigBean.isClasspathEnabled()) {
						LOG.info(
								"Snapshot disabled. looking in classpath for config : {}",
								configName);
						PropertyFetchStatus classPathStatus = classpathStore
								.fetchProperties(context, configName,
										aggregator, lookupOrder, fetchResponse);
						LOG.info("Classpath returned status {} for config : {}",
								classPathStatus, configName);
						if (classPathStatus == PropertyFetchStatus.OKAY) {
							fetchResponse.addClientResolution(classpathStore
									.getStoreType());
						}
					} else {
						LOG.info("Snapshot disabled for config : {}",
								configName);
					}
					break;
				// The server's answer is trusted. The snapshot entry is removed so a later outage
				// cannot serve a deleted configuration, and only classpath may still supply
				// values.
				case NO_SUCH_CONFIG:
					LOG.info(
							"Server returned status {}. Looking in the classpath for config : {}, scope : {}",
							status, configName, context.getScope());
					if (scmClientConfigBean.isSnapshotEnabled()) {
						LOG.info(
								"Removing config from snapshot store for config : {}",
								configName);
						snapshotStore.remove(context, configName, lookupOrder);
					}
					if (!fetchingScmConfig
							&& scmClientConfigBean.isClasspathEnabled()) {
						PropertyFetchStatus classPathStatus = classpathStore
								.fetchProperties(context, configName,
										aggregator, lookupOrder, fetchResponse);
						LOG.info("Classpath returned status {} for config : {}",
								classPathStatus, configName);
						if (classPathStatus == PropertyFetchStatus.OKAY) {
							fetchResponse.addClientResolution(classpathStore
									.getStoreType());
						}
					}
					break;
				// Any other status adds no resolution and leaves the aggregator as the store left
				// it.
				default:
					LOG.info("Server returned unknown status {} for config : {}",
							status, configName);
					break;
				}
			} else {
				// With server access off, the snapshot comes first and classpath acts as the
				// fallback, mirroring the FAILED branch.
				if (scmClientConfigBean.isSnapshotEnabled()) {
					LOG.info(
							"Server access disabled. Fetching from snapshot for config : {}",
							configName);
					PropertyFetchStatus snapShotStatus = snapshotStore
							.fetchProperties(context, configName, aggregator,
									lookupOrder, fetchResponse);
					if (snapShotStatus != PropertyFetchStatus.OKAY) {
						LOG.info("Snapshot returned status {} for config : {}",
								snapShotStatus, configName);
						if (!fetchingScmConfig
								&& scmClientConfigBean.isClasspathEnabled()) {
							LOG.info("Looking in classpath for config : {}",
									configName);
							PropertyFetchStatus classPathStatus = classpathStore
									.fetchProperties(context, configName,
											aggregator, lookupOrder,
											fetchResponse);
							LOG.info("Classpath returned status {} for config : {}",
									classPathStatus, configName);
							if (classPathStatus == PropertyFetchStatus.OKAY) {
								fetchResponse.addClientResolution(classpathStore
										.getStoreType());
							}
						}
					} else {
						LOG.info("Found config in snapshot for config : {}",
								configName);
						fetchResponse.addClientResolution(snapshotStore
								.getStoreType());
					}
				} else {
					LOG.info(
							"Both ServerAccess and SnapshotStore are disabled for config : {}",
							configName);
					if (!fetchingScmConfig
							&& scmClientConfigBean.isClasspathEnabled()) {
						LOG.info("Looking in classpath for config : {}",
								configName);
						PropertyFetchStatus classPathStatus = classpathStore
								.fetchProperties(context, configName,
										aggregator, lookupOrder, fetchResponse);
						LOG.info("Classpath returned status {} for config : {}",
								classPathStatus, configName);
						if (classPathStatus == PropertyFetchStatus.OKAY) {
							fetchResponse.addClientResolution(classpathStore
									.getStoreType());
						}
					}
				}
			}
		// Local overrides never apply to "scm", whatever the flag says.
		boolean lookForLocalOverrides = (fetchingScmConfig) ? false
				: scmClientConfigBean.isLocalOverrideEnabled();
		// Overrides only adjust properties some store already found. They cannot create a
		// configuration on their own, since an empty aggregator skips this step.
		if (!aggregator.isEmpty() && lookForLocalOverrides) {
			LOG.info("Looking for local overrides for config : {}", configName);
			PropertyFetchStatus localOverrideStatus = this.localOverrideStore
					.fetchProperties(context, configName, aggregator,
							lookupOrder, fetchResponse);
			LOG.info("Overriding returned status {} for config : {}",
					localOverrideStatus, configName);
			if (localOverrideStatus == PropertyFetchStatus.OKAY) {
				LOG.info("Overriding the config using local overrides for config : {}",
						configName);
				fetchResponse.addClientResolution(localOverrideStore
						.getStoreType());
			}
		}

		// Empty results are stored as null, so callers' hasData checks treat the configuration as
		// missing.
		fetchResponse.setProperties((aggregator.isEmpty()) ? null : aggregator);
		LOG.info(
				"Returning fetch response for config : {}, propertiesCount : {}, clientResolution : {}",
				configName, aggregator.size(),
				fetchResponse.getClientResolution());
		setProcessingTimes(fetchResponse, (System.currentTimeMillis() - startTime));
		return fetchResponse;
	}
	
	/**
	 * Sums network and server time over every response-time entry that stores recorded, and treats
	 * the remainder as client processing. Example: total 120 with entries (network 30, server 50)
	 * and (10, 5) gives network 40, server 55 and client processing 25.
	 */
	private void setProcessingTimes(PropertyFetchResponse fetchResponse, long totalClientTime) {
		long totalNetworkTime = 0, totalServerTime = 0;
		List<ResponseTimes> responseTimesList = fetchResponse.getProcessingTimes().getResponseTimes();
		for (ResponseTimes responseTimes: responseTimesList) {
			totalNetworkTime += responseTimes.getNetworkTime();
			totalServerTime += responseTimes.getServerTime();
		}
		
		fetchResponse.getProcessingTimes().setTotalClientTime(totalClientTime);
		fetchResponse.getProcessingTimes().setTotalNetworkTime(totalNetworkTime);
		fetchResponse.getProcessingTimes().setTotalServerTime(totalServerTime);
		fetchResponse.getProcessingTimes().setClientProcessingTime(totalClientTime - totalNetworkTime - totalServerTime);
	}

	<T> TypedConfigFetchResponse<T> fetchTypedConfig(Context context,
			Class<T> configClass) {
		// Resolves one typed configuration's JSON. The server is tried first, then the snapshot
		// when the server fails or access is off; no classpath or local override layer applies.
		// Status starts as FAILED, so any exception other than NoSuchConfigurationException leads
		// to the snapshot fallback. The caller must supply at least one Properties for configClass
		// in the context, because the first entry is read.
		TypedConfigFetchResponse<T> fetchResponse = new TypedConfigFetchResponse<T>();
		fetchResponse.setConfigClass(configClass);
		String configName = configClass.getName();
		// These context properties are handed to the server response to choose which JSON applies.
		Properties contextProps = context.getContextProperties(
				configClass).get(0);
		PropertyFetchStatus status = PropertyFetchStatus.FAILED;

		if (scmClientConfigBean.isServerAccessEnabled()) {
			LOG.info("Looking on the server for typed config : {}", configName);
			
			long start = System.currentTimeMillis();
			try {
				GetTypedConfigurationResponse response = this.configurationStore
						.getConfiguration(context, configClass);

				String configJson = response.getTypedConfiguration(configName,
						contextProps);
				fetchResponse.setConfigJson(configJson);
				// A response with no JSON for this class and these properties counts as no such
				// configuration rather than a failure, so the snapshot entry is removed, not used.
				status = configJson == null ? PropertyFetchStatus.NO_SUCH_CONFIG : PropertyFetchStatus.OKAY;
			} catch (NoSuchConfigurationException nEx) {
				status = PropertyFetchStatus.NO_SUCH_CONFIG;
			} catch (Exception ex) {
				status = PropertyFetchStatus.FAILED;
			} finally {
				LOG.debug("Server processing time for typed config : {} is {}",
						configName, (System.currentTimeMillis() - start));
			}

			switch (status) {
			case OKAY:
				LOG.info("Server returned status {} for typed config: {}",
						status, configName);
				if (scmClientConfigBean.isSnapshotEnabled()) {
					LOG.debug(
							"Storing typed config in snapshot store for config : {}",
							configName);
					Properties properties = new Properties();
					// OKAY is set only with non-null JSON, so this put never receives a null
					// value.
					properties.put(TYPED_CONFIG_PROP_NAME,
							fetchResponse.getConfigJson());
					// The null lookup order matches the key used by the snapshot reads and
					// removals below.
					snapshotStore.store(context, configName, null, properties);
				}
				fetchResponse.addClientResolution(configurationStore
						.getStoreType());
				break;
			case FAILED:
				LOG.info(
						"Server returned status {}. Trying fallback options for typed config : {}",
						status, configName);
				if (scmClientConfigBean.isSnapshotEnabled()) {
					LOG.info("Trying snapshot for typed config : {}", configName);
					Properties properties = new Properties();
					// Read with the same null lookup order as the store call, so it finds what a
					// successful server fetch saved.
					PropertyFetchStatus snapShotStatus = snapshotStore.fetchProperties(context, configName, properties, null, null);
					if (snapShotStatus == PropertyFetchStatus.OKAY) {
						LOG.info("Snapshot returned status {} for typed config : {}", snapShotStatus, configName);
						fetchResponse.setConfigJson(properties.getProperty(TYPED_CONFIG_PROP_NAME));
						fetchResponse.addClientResolution(snapshotStore.getStoreType());
					} else {
						LOG.info("Snapshot returned status {} for typed config : {}", snapShotStatus, configName);
					}
				} else {
					LOG.info("Snapshot disabled. Unable to resolve typed config : {}", configName);
				}
				break;
			case NO_SUCH_CONFIG:
				LOG.info("Server returned status {} for typed config : {}",
						status, configName);
				if (scmClientConfigBean.isSnapshotEnabled()) {
					LOG.debug(
							"Removing config from snapshot store for typed config : {}",
							configName);
					// Removing the entry stops a later outage from reviving a typed configuration
					// the server no longer has.
					snapshotStore.remove(context, configName, null);
				}
				break;
			default:
				break;
			}
		} else {
			if (scmClientConfigBean.isSnapshotEnabled()) {
				LOG.info(
						"ServerAccess is disabled. Trying snapshot for typed config : {}",
						configName);
				Properties properties = new Properties();
				PropertyFetchStatus snapShotStatus = snapshotStore
						.fetchProperties(context, configName, properties, null,
								null);
				if (snapShotStatus == PropertyFetchStatus.OKAY) {
					LOG.info(
							"Snapshot returned status {} for typed config : {}",
							snapShotStatus, configName);
					fetchResponse.setConfigJson(properties
							.getProperty(TYPED_CONFIG_PROP_NAME));
					fetchResponse.addClientResolution(snapshotStore
							.getStoreType());
				} else {
					LOG.info(
							"Snapshot returned status {} for typed config : {}",
							snapShotStatus, configName);
				}
			} else {
				LOG.info(
						"Both ServerAccess and SnapshotStore are disabled. Unable to resolve typed config : {}",
						configName);
			}
		}
		LOG.info(
				"Returning fetch response for typed config : {}, clientResolution : {}",
				configName, fetchResponse.getClientResolution());
		return fetchResponse;
	}

	/**
	 * Schedules one run of the current polling task after pollingFrequency seconds. Each run
	 * reschedules itself from its finally block, so runs are spaced by a fixed delay. Only
	 * bootStrapScm passes true, creating the timer. If stopped, disabled or without server access,
	 * polling is cancelled permanently. Polling that was off at bootstrap therefore cannot later
	 * be started through the listener.
	 */
	private void schedulePolling(final boolean firstTime) {
		boolean serverAccessEnabled = this.scmClientConfigBean
				.isServerAccessEnabled();
		if (!stopPolling && scmClientConfigBean.isPollingEnabled()
				&& serverAccessEnabled) {
			if (firstTime) {
				timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
							private volatile int thCount = 1;

							public Thread newThread(Runnable r) {
								Thread timerThread = new Thread(
										new ThreadGroup(
												"scm-timer-pool"), r,
										"scm-timer-thread-"
												+ thCount++);
								// Daemon threads do not keep the JVM alive at exit.
								timerThread.setDaemon(true);
								LOG.info("Creatng new Timer Daemon Thread : {} ({})",
										timerThread.getId(),
										timerThread.getName());
								return timerThread;
							}
						});
			}

			LOG.debug(
					"Scheduling the polling thread {} ({}) to run after : {} seconds",
					pollingThread.getId(), pollingThread.getName(),
					scmClientConfigBean.getPollingFrequency());
			// The same Runnable instance is scheduled again on each call; the listener swaps the
			// instance to change behaviour.
			timer.schedule(pollingThread,
					scmClientConfigBean.getPollingFrequency(),
					TimeUnit.SECONDS);
		} else {
			LOG.warn(
					"Not scheduling the polling thread because stopPolling : {}, pollingEnabled : {}, serverAccessEnabled : {}",
					stopPolling, scmClientConfigBean.isPollingEnabled(),
					serverAccessEnabled);
			// If any condition fails, polling stops; stopPolling is then left true, so every later
			// call ends here as well.
			cancelPolling();
		}
	}

	/**
	 * Only names ending in a known suffix restrict the order; any other name accepts every order.
	 * Example: "db-client" with CLIENT is valid, with DEFAULT invalid, and "db" is valid with
	 * anything.
	 */
	private boolean validLookupOrder(String configName,
			LookupOrder lookupOrder) {
		boolean valid = true;
		if (lookupOrder == null) {
			// If lookupOrder is not passed, it is deduced from the configName later.
			valid = true;
		} else if (configName.endsWith("-final")
				&& !LookupOrder.FINAL.equals(lookupOrder)) {
			valid = false;
		} else if (configName.endsWith("-provider")
				&& !LookupOrder.PROVIDER.equals(lookupOrder)) {
			valid = false;
		} else if (configName.endsWith("-client")
				&& !LookupOrder.CLIENT.equals(lookupOrder)) {
			valid = false;
		}
		return valid;
	}

	/**
	 * A name can end in only one of the three suffixes, so at most one check matches. Example:
	 * "cache-provider" gives PROVIDER, while "cache" stays DEFAULT.
	 */
	private LookupOrder deduceLookupOrder(String configName) {
		LookupOrder lookupOrder = LookupOrder.DEFAULT;
		if (configName.endsWith("-final")) {
			lookupOrder = LookupOrder.FINAL;
		}
		if (configName.endsWith("-client")) {
			lookupOrder = LookupOrder.CLIENT;
		}
		if (configName.endsWith("-provider")) {
			lookupOrder = LookupOrder.PROVIDER;
		}
		LOG.debug(
				"LookupOrder not passed for {}. Deduced to {}",
				configName, lookupOrder);
		return lookupOrder;
	}

	/**
	 * One poll per run. cancel only stops further work of this instance; the listener installs a
	 * new instance when polling must continue.
	 */
	private class ChangePollingThread extends Thread {

		/**
		 * Set by cancel and checked both at the start of run and in its finally block.
		 */
		private boolean cancelled = false;

		public ChangePollingThread() {
			super(new ThreadGroup(POLLING_THREAD_POOL_NAME),
					POLLING_THREAD_NAME);
			this.setDaemon(true);
			LOG.info("Creating a new polling thread ({}) : {}",
					this.getName(), this.getId());
		}

		public void cancel() {
			this.cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void run() {
			try {
				LOG.debug(
						"Running polling thread : {} ({}), cacheTTL {}, pollingFrequency : {}",
						this.getId(), this.getName(), scmClientConfigBean
								.getPropertiesConfigCacheTTL(), scmClientConfigBean
								.getPollingFrequency());
				boolean serverAccessEnabled = scmClientConfigBean
						.isServerAccessEnabled();
				// Returning here still passes through finally. When only server access is off,
				// schedulePolling then cancels polling for good.
				if (this.cancelled || !serverAccessEnabled) {
					LOG.info(
							"Cancelling the polling thread : {} as cancelled : {}, isServerAccessEnabled : {}",
							this.getId(), this.cancelled, serverAccessEnabled);
					return;
				}
				// refresh all the expired configurations
				refreshExpiredConfigs();
				// get changes
				GetChangesResponse response = ((ChangeNotificationStore) serverStore)
						.getChanges(propertiesConfigCache.getCachedServices(),
								true);
				// A missing response or an empty change list ends this run; finally still
				// schedules the next one.
				if (response == null || response.getChanges() == null
						|| response.getChanges().isEmpty()) {
					LOG.debug(
							"No change returned from server for polling thread : {}",
							this.getId());
					return;
				}
				List<Change> changes = response.getChanges();
				for (Change change : changes) {
					// Deduplication relies on Change equality. Entries expire after the
					// processed-change TTL, so a change seen again after that is handled again.
					if (processedChanges.getIfPresent(change) != null) {
						LOG.debug("Change already processed : {}", change);
						continue;
					}
					LOG.info("Polling thread {} detected a new Change : {}",
							this.getId(), change.printString());
					// Changes aimed at another server are marked processed, so they are skipped
					// quietly on later polls.
					if (!shouldProcessChange(change)) {
						// Put it into processed changes store to ignore
						// duplicate changes targeted at other servers
						processedChanges.put(change, change);
						continue;
					}
					// Stays true unless a refreshed properties configuration reports no change. In
					// that case the change is left unmarked and retried on the next poll. Example:
					// two affected configs, one returning false, leave the change unmarked.
					boolean markChangeProcessed = true;
					switch (change.getAction()) {
					case LOG_CONFIG:
					case LOG_CONFIG_CLIENT:
						switch (change.getConfigType()) {
						case PROPERTIES:
							propertiesConfigCache.logConfig(change);
							break;
						case TYPED:
							// Detailed printing is controlled by a flag from SCM
							typedConfigCache.logConfig(change,scmClientConfigBean.isPrintDetailedSummary());
							break;
						default:
							break;
						}
						break;

					case INVALIDATE_CONFIG:
					case INVALIDATE_CONFIG_CLIENT:
						switch (change.getConfigType()) {
						case PROPERTIES:
							// Every cached configuration with this name is expired and refreshed
							// with reason CHANGE, notifying its listeners.
							List<ConfigurationImpl> affectedConfigs = propertiesConfigCache
									.expireAll(change.getConfigName());
							for (ConfigurationImpl config : affectedConfigs) {
								boolean changeDetected = config
										.refreshAndNotifyListeners(change,
												ConfigResolutionReason.CHANGE);
								markChangeProcessed = (!changeDetected) ? false
										: markChangeProcessed;
							}
							break;
						case TYPED:
							// Invalidate all cached instances of the typed config
							typedConfigCache.invalidate(change.getConfigName());
							break;
						default:
							break;
						}
						break;
					case CLEAR_CONFIG_CACHE:
					case CLEAR_CONFIG_CACHE_CLIENT:
						switch (change.getConfigType()) {
						case PROPERTIES:
							LOG.info("==================== Clearing Properties Cache OnRequest =======================");
							// A full clear means the next request for any properties configuration
							// goes back to the stores.
							propertiesConfigCache.clear();
							break;
						case TYPED:
							LOG.info("==================== Clearing Typed Cache OnRequest =======================");
							typedConfigCache.clear();
							break;
						default:
							break;
						}
						break;
					default:
						// Unsupported actions are still marked processed below, since
						// markChangeProcessed stays true.
						LOG.info("Unsupported changeAction {} found for change : {}",change.getAction(),change);
						break;
					}
					if (markChangeProcessed) {
						LOG.info("Marking the change as processed : {}", change);
						processedChanges.put(change, change);
					} else {
						LOG.info(
								"NOT Marking the change as processed as no change detected : {}",
								change);
					}
					LOG.info("Processing of new Change completed successfully : {}",change);

				} // iterating every change fetched from server

			} catch (ClientException e) {
				// Only ClientException is caught. Any other exception still passes through
				// finally, so the next poll is scheduled before it leaves run.
				LOG.warn(
						"There was some error while polling for the changes from SCM Server : {}",
						e.getMessage());
				LOG.debug(e, "Exception while getting changes from server");
			} finally {
				// A cancelled instance ends its own chain here; a replacement instance, if any, is
				// scheduled separately by the listener.
				if (!isCancelled()) {
					schedulePolling(false);
				}
			}
		}

		private boolean shouldProcessChange(Change change) {
			// A blank target applies to every server. Otherwise only an exact string match with
			// the discovered IP address is processed.
			if (!StringUtils.isBlank(change.getTargetServerIP())) {
				String ipAddress = contextDiscovery.getIpAddress();
				if (!change.getTargetServerIP().equals(ipAddress)) {
					LOG.info(
							"Going to ignore the change as this is not needed to be processed by this scm client ({}) : {}, targetServerIP : {}",
							ipAddress, change.getTimestamp(),
							change.getTargetServerIP());
					return false;
				}
			}
			return true;
		}

		/**
		 * Refreshes each expired configuration with reason EXPIRED before changes are fetched, so
		 * a change handled in the same run acts on a refreshed entry.
		 */
		private void refreshExpiredConfigs() {
			/* refresh all the configs before asking for any changes */
			List<ConfigurationImpl> expiredConfigs = propertiesConfigCache
					.getExpiredConfigs();
			/*
			 * Post refresh telemetry with expired reason. This case will not be
			 * cache miss
			 */
			for (ConfigurationImpl expiredConfig : expiredConfigs) {
				LOG.info("Refreshing expired config: {}",
						expiredConfig.getName());
				expiredConfig.refreshAndNotifyListeners(null,
						ConfigResolutionReason.EXPIRED);
			}
		}
	}

	/**
	 * Applies changes of the "scm" configuration to running state. Old polling values are captured
	 * before the bean is refreshed, so the comparisons below see old against new values.
	 */
	private class SCMConfigChangeListener extends ChangeListenerAdapter
			implements SystemChangeListener {

		@Override
		public void configurationChanged(String configName,
				List<ChangeLog> changeLogs, Context context) {
			// Only the keys of the change logs matter for the TTL and snapshot age checks.
			Set<String> changedProperties = new HashSet<String>();
			for (ChangeLog changeLog : changeLogs) {
				changedProperties.add(changeLog.getKey());
			}

			boolean oldPollingEnabled = scmClientConfigBean.isPollingEnabled();
			int oldPollingFrequency = scmClientConfigBean.getPollingFrequency();
			scmClientConfigBean.refreshServerChanges(changeLogs);

			// Polling was switched on or off. Enabling needs a new instance, since a cancelled one
			// cannot be revived.
			if (scmClientConfigBean.isPollingEnabled() != oldPollingEnabled) {
				LOG.info(
						"SCMConfigChange: Change in pollingEnabled detected, old value : {}, new value : {}",
						oldPollingEnabled, scmClientConfigBean.isPollingEnabled());
				if (scmClientConfigBean.isPollingEnabled()) {
					// Polling enabled at scm config cache. Cancel any
					// un-executed polling thread and create a new one.
					if (!pollingThread.isCancelled()) {
						pollingThread.cancel();
					}
					pollingThread = new ChangePollingThread();
					// If stopPolling is already true, this call cancels rather than schedules, so
					// polling stays off.
					schedulePolling(false);
				} else {
					// Mark the currently scheduled polling thread as cancelled.
					// Some one can still disable and enable polling at SCM
					// config cache between two times polling threads run.
					LOG.info(
							"Marking the scheduled polling thread {} ({}) cancelled as polling has been disabled.",
							pollingThread.getId(), pollingThread.getName());
					// The already scheduled run still fires, sees the flag, and neither polls nor
					// reschedules.
					pollingThread.cancel();
				}
			} else if (scmClientConfigBean.isPollingEnabled()
					&& changedProperties.contains(SCMClientConfig.POLLING_FREQUENCY
							.getPropertyName())) {
				LOG.info(
						"SCMConfigChange: Change in pollingFrequency detected, old value : {}, new value : {}",
						oldPollingFrequency,
						scmClientConfigBean.getPollingFrequency());
				LOG.info(
						"SCMConfigChange: Marking the scheduled polling thread {} ({}) cancelled as polling frequency has been changed.",
						pollingThread.getId(), pollingThread.getName());
				// The old instance stays queued in the timer until its delay passes, then exits
				// without work; the new one runs at the new frequency.
				pollingThread.cancel();
				pollingThread = new ChangePollingThread();
				schedulePolling(false);
			}

			if (changedProperties.contains(SCMClientConfig.SCOPES_CACHE_TTL
					.getPropertyName())) {
				LOG.info("SCMConfigChange: Changing scopes cache ttl to {} seconds",
						scmClientConfigBean.getScopesCacheTTL());
				// Applied to the existing cache in place; cached lists are kept.
				scopesCache.setTtl(scmClientConfigBean.getScopesCacheTTL());
			}

			if (changedProperties
					.contains(SCMClientConfig.CONFIG_NAMES_CACHE_TTL
							.getPropertyName())) {
				LOG.info(
								"SCMConfigChange:  Changing configNames cache ttl to {} seconds",
								scmClientConfigBean
										.getConfigNamesCacheTTL());
				// As with scopes, only the TTL of the live cache changes.
				configNamesCache.setTtl(scmClientConfigBean
						.getConfigNamesCacheTTL());
			}

			if (changedProperties.contains(SCMClientConfig.SNAPSHOT_AGE
					.getPropertyName())) {
				LOG.info(
						"SCMConfigChange: Changing snapshotAge to {} seconds",
						scmClientConfigBean.getSnapshotAge());
				// The snapshot store takes the new minimum age as a number of seconds from the
				// bean.
				snapshotStore.setMinSnapshotAge(scmClientConfigBean
						.getSnapshotAge());
			}
		}
	}

	/**
	 * Ensure the fetch response of typed configurations has correct construction of typed configuration
	 * @param <T> Class of typed configuration interface
	 * @param configClass Class of typed configuration interface
	 * @param fetchResponse Fetch response of typed configuration containing jsonString
	 */
	private <T> void ensureTypedConfigFetchResponse(Class<?> configClass, TypedConfigFetchResponse<T> fetchResponse) {
		// Unchecked cast; the class was loaded from the batch's key name, so it matches the
		// response only by that name.
		fetchResponse.setConfigClass((Class<T>) configClass);

		if (fetchResponse.getConfigJson() != null) {
			fetchResponse.setConfiguration(createTypedConfigProxy((Class<T>) configClass, fetchResponse.getConfigJson()));
		}
	}

	/**
	 * Create a proxy for a typed configuration with given json string
	 * 
	 * @param <T>
	 *            Class of typed configuration interface
	 * @param configClass
	 *            Class of typed configuration interface
	 * @param jsonString
	 *            Json string of the typed configuration
	 * @return Typed configuration interface
	 */
	private <T> T createTypedConfigProxy(Class<T> configClass,
			String jsonString) {
		// Returns null when the JSON cannot be parsed, since only JsonSyntaxException is caught. A
		// JSON value that is not an object makes getAsJsonObject throw IllegalStateException,
		// which is not caught here.
		T configuration = null;

		try {
			JsonObject responseJson = (new JsonParser()).parse(jsonString)
					.getAsJsonObject();
			CustomInvocationHandler myHandler = new CustomInvocationHandler(
					responseJson);
			configuration = myHandler.invokeRecursively(responseJson,
					configClass);
		} catch (JsonSyntaxException e) {
			LOG.error(e,"Excpetion while creating and setting up proxy for class : {}", configClass);
		}

		return configuration;
	}

	private void assertToolingClient(String apiMessage) {
		// Throws a plain RuntimeException whose message starts with the API-specific text passed
		// in.
		if (!getClientConfig().isToolingEnabled()) {
			throw new RuntimeException(
					apiMessage
							+ " If your app needs tooling priviliges, it has to be onboarded "
							+ "as a tooling consumer. Please get in touch with CCM team @config-support@mail.example");
		}
	}
}
