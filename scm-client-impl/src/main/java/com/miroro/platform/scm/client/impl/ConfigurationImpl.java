/*
 * Holds one named configuration's properties for a context and lookup order, serves reads under a
 * private lock, and tracks cache age, update count and listeners. refresh and
 * refreshAndNotifyListeners fetch new properties through the ConfigurationManager and hand them to
 * updateConfigData. updateConfigData diffs them against the current set with getChangeLogs and
 * swaps the data in only when something differs. callListeners then notifies whole-configuration
 * listeners first and per-property listeners second. Cached config-bean instances are kept current
 * by an internal ConfigBeanListener registered as a configuration listener, which also fans out to
 * bean-specific listeners.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeListener;
import com.miroro.platform.scm.client.listener.ChangeListenerAdapter;
import com.miroro.platform.scm.client.listener.ChangeLog;
import com.miroro.platform.scm.client.listener.ChangeType;
import com.miroro.platform.scm.client.storage.PropertyStoreType;
import com.miroro.platform.services.scm.dto.Change;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ConfigurationImpl extends PropertyResolver {
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationImpl.class);

	private Context context;
	private String name;
	private LookupOrder lookupOrder;
	/**
	 * The live property set; this class replaces the reference under lock rather than editing it,
	 * so a locked read sees either the old or the new set.
	 */
	private Properties properties;
	private ConfigurationManager configMgr;

	private List<PropertyStoreType> clientResolution;
	private PropertyFetchResponse fetchResponse;

	private long createTimestamp;
	private long lastUpdateTimestamp;
	/**
	 * Set by markCacheTimestamp (from the cache's put or from updateConfigData); isExpired
	 * measures age from it, and it stays 0 until first marked.
	 */
	private long cacheTimestamp;
	private long updateCount = 0;
	/**
	 * Forced expiry flag: set by expire, cleared on every non-null updateConfigData.
	 */
	private boolean expired = false;

	/**
	 * The Change last passed to updateConfigData; isEquals compares Changes only by timestamp.
	 */
	private Change lastProcessedChange;

	/**
	 * One instance per bean class, filled by cacheConfigClassInstance and read by
	 * ConfigBeanListener when changes arrive.
	 */
	private Map<Class<?>, Object> configClassCache = new HashMap<>();

	// Listeners
	private List<ChangeListener> configChangeListeners = new ArrayList<>();
	private Map<String, List<ChangeListener>> propertyChangeListeners = new HashMap<>();
	private Map<Class<?>, List<ChangeListener>> configBeanChangeListeners = new HashMap<>();

	/**
	 * Separate from the instance monitor held by refresh and the listener methods, so get, getKeys
	 * and getPropertiesSnapshot don't wait while a refresh is fetching.
	 */
	private Object lock = new Object();

	/**
	 * Takes the initial properties and client resolution from the first fetch response, then logs
	 * a summary (only if enabled) and posts telemetry once.
	 */
	public ConfigurationImpl(Context context, ConfigurationManager configurationManager, String configName,
			PropertyFetchResponse fetchResponse, LookupOrder lookupOrder) {
		this.name = configName;
		this.context = context;
		this.configMgr = configurationManager;
		this.lookupOrder = lookupOrder;

		this.createTimestamp = System.currentTimeMillis();
		this.lastUpdateTimestamp = this.createTimestamp;

		this.fetchResponse = fetchResponse;
		this.properties = fetchResponse.getProperties();
		this.clientResolution = fetchResponse.getClientResolution();

		printSummary(false);
		configMgr.postTelemetryData(this);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public String get(String propName) {
		// Returns null both when nothing was loaded and when the key is absent.
		String property = null;
		if (properties == null) {
			return null;
		}
		synchronized (lock) {
			property = properties.getProperty(propName);
		}
		return property;
	}

	public Set<String> getKeys() {
		// Copies the keys under the lock so the caller can iterate while updates swap the property
		// set; each key is cast to String. Returns null, not an empty set, when no properties were
		// loaded.
		Set<String> keys;
		if (properties == null) {
			return null;
		}
		synchronized (lock) {
			Set<?> keySet = properties.keySet();
			keys = new HashSet<>(keySet.size());
			Iterator<?> it = keySet.iterator();
			while (it.hasNext()) {
				keys.add((String) it.next());
			}
		}
		return keys;
	}

	/**
	 * Shallow copy: keys and values are the same objects as in the live set.
	 */
	public Properties getPropertiesSnapshot() {
		if (properties == null) {
			return null;
		}
		Properties props = new Properties();
		synchronized (lock) {
			Set<Map.Entry<Object, Object>> entries = properties.entrySet();
			for (Map.Entry<Object, Object> entry : entries) {
				props.put(entry.getKey(), entry.getValue());
			}
		}
		return props;
	}

	public PropertyFetchResponse getFetchResponse() {
		return fetchResponse;
	}

	public List<PropertyStoreType> getClientResolution() {
		return clientResolution;
	}

	public LookupOrder getLookupOrder() {
		return lookupOrder;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public long getUpdateCount() {
		return updateCount;
	}

	/**
	 * Expired if forced by expire, if caching is disabled, or if whole seconds since
	 * cacheTimestamp exceed the TTL. With TTL 300, an age of 301,500 ms gives 301 and expires;
	 * 300,999 ms gives 300 and does not.
	 */
	public boolean isExpired() {
		if (expired) {
			return true;
		}
		if (!isCachingEnabled()) {
			return true;
		}
		long ageInSec = (System.currentTimeMillis() - cacheTimestamp) / 1000;
		return ageInSec > getCacheTTL();
	}

	/**
	 * Duplicates are detected with contains, so an equal listener is added only once.
	 */
	public synchronized void addConfigurationListener(ChangeListener listener) {
		if (listener != null && !configChangeListeners.contains(listener)) {
			LOG.info("Adding new ConfigurationChangeListener for configName : {}, listenerClass : {}", name,
					listener.getClass().getName());
			configChangeListeners.add(listener);
		}
	}

	/**
	 * Returns whether the listener was registered.
	 */
	public synchronized boolean removeConfigurationListener(ChangeListener listener) {
		if (listener != null) {
			LOG.info("Removing ConfigurationChangeListener for configName : {}, listenerClass : {}", name,
					listener.getClass().getName());
			return configChangeListeners.remove(listener);
		}
		return false;
	}

	@Override
	public synchronized void addConfigurationBeanListener(Class<?> configClass, ChangeListener listener) {
		if (configClass != null && listener != null) {
			List<ChangeListener> configBeanListeners = configBeanChangeListeners.get(configClass);
			if (configBeanListeners == null) {
				configBeanListeners = new ArrayList<>();
				configBeanChangeListeners.put(configClass, configBeanListeners);
			}
			if (!configBeanListeners.contains(listener)) {
				LOG.debug(
						"Adding new ConfigBeanChangeListener for configClass : {}, configName : {}, listenerClass : {}",
						configClass, name, listener.getClass().getName());
				configBeanListeners.add(listener);
			}
		}
	}

	/**
	 * A list emptied here is removed, so the map only keys classes that still have listeners.
	 */
	public synchronized boolean removeConfigurationBeanListener(Class<?> configClass, ChangeListener listener) {
		boolean exists = false;
		if (configClass != null && configBeanChangeListeners.containsKey(configClass)) {
			List<ChangeListener> configBeanListeners = configBeanChangeListeners.get(configClass);
			LOG.debug("Removing ConfigBeanChangeListener for configClass : {}, configName : {}, listenerClass : {}",
					configClass, name, listener.getClass().getName());
			exists = configBeanListeners.remove(listener);
			if (configBeanListeners.isEmpty()) {
				configBeanChangeListeners.remove(configClass);
			}
		}
		return exists;
	}

	public synchronized void addPropertyListener(String propertyKey, ChangeListener listener) {
		if (propertyKey != null && listener != null) {
			List<ChangeListener> propListeners = propertyChangeListeners.get(propertyKey);
			if (propListeners == null) {
				propListeners = new ArrayList<>();
				propertyChangeListeners.put(propertyKey, propListeners);
			}
			if (!propListeners.contains(listener)) {
				LOG.debug("Adding new PropertyChangeListener for propertyName : {}, configName : {}, listenerClass : {}",
						propertyKey, name, listener.getClass().getName());
				propListeners.add(listener);
			}
		}
	}

	/**
	 * Same bookkeeping as the bean variant: emptied per-property lists are removed from the map.
	 */
	public synchronized boolean removePropertyListener(String propertyKey, ChangeListener listener) {
		boolean exists = false;
		if (propertyKey != null && propertyChangeListeners.containsKey(propertyKey)) {
			List<ChangeListener> propListeners = propertyChangeListeners.get(propertyKey);
			LOG.debug("Removing PropertyChangeListener for propertyName : {}, configName : {}, listenerClass : {}",
					propertyKey, name, listener.getClass().getName());
			exists = propListeners.remove(listener);
			if (propListeners.isEmpty()) {
				propertyChangeListeners.remove(propertyKey);
			}
		}
		return exists;
	}

	/**
	 * Keeps SystemChangeListener implementations such as ConfigBeanListener, so beans cached via
	 * cacheConfigClassInstance keep refreshing. Emptied lists stay in their maps.
	 */
	public synchronized void removeAllListeners() {
		LOG.debug("Removing all registered ConfigurationChangeListener(s), ConfigBeanChangeListener(s), PropertyChangeListener(s)", name);
		Iterator<ChangeListener> it;
		it = configChangeListeners.iterator();
		while (it.hasNext()) {
			ChangeListener listener = it.next();
			if (!SystemChangeListener.class.isAssignableFrom(listener.getClass())) {
				it.remove();
			}
		}
		
		for (List<ChangeListener> listeners : configBeanChangeListeners.values()) {
			it = listeners.iterator();
			while(it.hasNext()) {
				ChangeListener listener = it.next();
				if (!SystemChangeListener.class.isAssignableFrom(listener.getClass())) {
					it.remove();
				}
			}
		}
		
		for (List<ChangeListener> listeners : propertyChangeListeners.values()) {
			it = listeners.iterator();
			while (it.hasNext()) {
				ChangeListener listener = it.next();
				if (!SystemChangeListener.class.isAssignableFrom(listener.getClass())) {
					it.remove();
				}
			}
		}

	}
	
	/**
	 * forced skips the print-on-change switch, adds banner lines and always lists the properties;
	 * otherwise properties appear only when a detailed summary is configured.
	 */
	public void printSummary(boolean forced) {
		if (!forced && !configMgr.getClientConfig().isPrintSummaryOnChange()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (forced) {
			sb.append("\n");
			sb.append("========================= Logging Configuration OnRequest =======================");
			sb.append("\n");
		}
		sb.append("Configuration summary [").append("\n").append("\tConfig Name : ").append(name).append("\n")
				.append("\t").append(context).append("\n").append("\tClient Resolution : ").append(clientResolution)
				.append("\n").append("\tNumber of Properties : ").append(properties == null ? "null" : properties.size())
				.append("\n").append("\tCreate Timestamp : ").append(new Date(createTimestamp)).append(" (")
				.append(createTimestamp).append(")").append("\n").append("\tLast Update Timestamp : ")
				.append(new Date(lastUpdateTimestamp)).append(" (").append(lastUpdateTimestamp).append(")").append("\n")
				.append("\tCache Timestamp : ").append(new Date(cacheTimestamp)).append(" (").append(cacheTimestamp)
				.append(")").append("\n").append("\tUpdate Count : ").append(updateCount).append("\n")
				.append("\tIs Expired : ").append(isExpired()).append("\n").append("\tLast Processed Change : ")
				.append(lastProcessedChange).append("\n")
				.append("\tNumber of ConfigurationChangeListeners : ").append(configChangeListeners.size()).append("\n")
				.append("\tNumber of PropertyChangeListeners : ").append(propertyChangeListeners.size()).append("\n");
		if (forced || configMgr.getClientConfig().isPrintDetailedSummary()) {
			sb.append("\tProperties : ").append(properties).append("\n");
		}
		sb.append("]");
		if (forced) {
			sb.append("\n");
			sb.append("=================================================================================");
			sb.append("\n");
		}
		LOG.info(sb.toString());
	}

	/**
	 * Re-fetches the configuration on an explicit client call and notifies
	 * listeners if anything changed
	 */
	public synchronized void refresh() {
		// Runs under the instance monitor, so it is serialized with refreshAndNotifyListeners and
		// listener registration, and listeners are called while that monitor is held.
		long start = System.currentTimeMillis();
		try {
			LOG.info("Refreshing configuration on explicit client call for config : {}", name);
			PropertyFetchResponse newFetchResponse = this.configMgr.fetchProperties(context, name, lookupOrder);
			newFetchResponse.setConfigResolutionReason(ConfigResolutionReason.REFRESH);
			// Passing null as the change resets lastProcessedChange to null when one was recorded,
			// which counts as a telemetry-worthy update.
			List<ChangeLog> changeLogs = updateConfigData(newFetchResponse, null);
			if (!changeLogs.isEmpty()) {
				LOG.info(
						"Change detected when refreshing the configuration on explicit client call for config : {}",
						name);
				callListeners(changeLogs);
			} else {
				LOG.info("No change detected when refreshing the configuration on explicit client call for config : {}",
						name);
			}
		} finally {
			LOG.debug("Config {} - Total time = {}", name, (System.currentTimeMillis() - start));
		}
	}

	/**
	 * Re-fetches the configuration for the given change and notifies listeners
	 * if anything changed
	 * 
	 * @param change
	 * @param configResolutionReason
	 * @return true if a change was found
	 */
	synchronized boolean refreshAndNotifyListeners(Change change, ConfigResolutionReason configResolutionReason) {
		// Returns true only for a property difference; a new change timestamp or client resolution
		// alone still updates state and posts telemetry but returns false.
		boolean changeFound = false;
		long start = System.currentTimeMillis();
		try {
			LOG.info("Refreshing config : {}, for change : {}", name, change);
			PropertyFetchResponse newFetchResponse = this.configMgr.fetchProperties(context, name, lookupOrder);
			newFetchResponse.setConfigResolutionReason(configResolutionReason);
			List<ChangeLog> changeLogs = updateConfigData(newFetchResponse, change);
			if (!changeLogs.isEmpty()) {
				changeFound = true;
				LOG.info(
						"A change in config : {} found for change : {}, updating it in cache and calling registed listeners",
						name, change);
				callListeners(changeLogs);
			} else {
				LOG.info("No change in config : {} found for change : {}", name, change);
			}
		} finally {
			LOG.debug("Config {} - Total time = {}", name, (System.currentTimeMillis() - start));
		}
		return changeFound;
	}

	/**
	 * Returns the instance previously cached for this class, or null. The refresh listener is
	 * registered, once per class, before the new instance is stored.
	 */
	public synchronized <T> T cacheConfigClassInstance(Class<T> configClass, T configInstance) {
		// Add an internal listener to refresh the configuration object whenever
		// any change happens
		if (!configClassCache.containsKey(configClass)) {
			// Registered only on the first put for a class, so replacing the instance doesn't
			// stack duplicate refresh listeners.
			addConfigurationListener(new ConfigBeanListener(configClass));
		}
		// Map.put returns the previous instance or null, cast to the requested type.
		return configClass.cast(configClassCache.put(configClass, configInstance));
	}

	/**
	 * Null if no instance was cached for the class.
	 */
	public <T> T getConfigClassInstance(Class<T> configClass) {
		return configClass.cast(configClassCache.get(configClass));
	}

	boolean isPollingEnabled() {
		return configMgr.getClientConfig().isPollingEnabled();
	}

	int getPollingFrequency() {
		return this.configMgr.getClientConfig().getPollingFrequency();
	}

	boolean isCachingEnabled() {
		return configMgr.getClientConfig().isPropertiesConfigCacheEnabled();
	}

	/**
	 * isExpired compares this value with an age in whole seconds.
	 */
	int getCacheTTL() {
		return configMgr.getClientConfig().getPropertiesConfigCacheTTL();
	}

	final boolean isEmpty() {
		return properties == null || properties.isEmpty();
	}

	void markCacheTimestamp() {
		this.cacheTimestamp = System.currentTimeMillis();
	}

	/**
	 * Returns the live object with neither a copy nor the lock, unlike getPropertiesSnapshot.
	 */
	Properties getLiveProperties() {
		return properties;
	}

	/**
	 * Expire configuration cache
	 */
	void expire() {
		LOG.info("Expiring the configuration for config : {}", name);
		expired = true;
	}

	/**
	 * Updates current config from incoming fetchResponse
	 * 
	 * @param fetchResponse
	 * @param change
	 * @return the detected property changes
	 */
	final List<ChangeLog> updateConfigData(PropertyFetchResponse fetchResponse, Change change) {
		if (fetchResponse == null) {
			// A null response returns no changes and leaves every field, including the expired
			// flag, untouched.
			return new ArrayList<>();
		}
		boolean postTelemetry = false;
		List<ChangeLog> changeLogs = getChangeLogs(fetchResponse.getProperties());
		if (!changeLogs.isEmpty()) {
			synchronized (lock) {
				this.updateCount++;
				// fetchResponse is replaced only on a property change, so a resolution-only change
				// leaves the earlier response here.
				this.fetchResponse = fetchResponse;
				this.properties = fetchResponse.getProperties();
				this.lastUpdateTimestamp = System.currentTimeMillis();
				postTelemetry = true;
			}
		}
		if (!isEquals(lastProcessedChange, change)) {
			this.lastProcessedChange = change;
			postTelemetry = true;
		}
		// A null client resolution in the response keeps the current one.
		if (fetchResponse.getClientResolution() != null
				&& !CommonUtil.isEquals(clientResolution, fetchResponse.getClientResolution())) {
			this.clientResolution = fetchResponse.getClientResolution();
			postTelemetry = true;
		}
		this.expired = false;
		markCacheTimestamp();
		if (postTelemetry) {
			printSummary(false);
			configMgr.postTelemetryData(this);
		}
		return changeLogs;
	}

	/**
	 * Configuration listeners run first; these include ConfigBeanListener, which refreshes beans
	 * before property listeners see the change. Nothing here catches listener exceptions, so one
	 * that throws skips the remaining listeners and reaches the refresh caller.
	 */
	private void callListeners(List<ChangeLog> changeLogs) {
		// Call ConfigurationChangeListeners now
		if (!configChangeListeners.isEmpty()) {
			for (ChangeListener listener : configChangeListeners) {
				LOG.info("Calling ConfigurationChangeListener ({}) for configuration : {}",
						listener.getClass().getName(), name);
				listener.configurationChanged(name, changeLogs, context);
			}
		} else {
			LOG.debug("No ConfigurationChangeListener found for configuration : {}", name);
		}

		// Call PropertyChangeListeners now
		if (!propertyChangeListeners.isEmpty()) {
			List<ChangeListener> listeners;
			// Each property listener receives only the ChangeLog for its own key, in the order
			// getChangeLogs produced.
			for (ChangeLog changeLog : changeLogs) {
				String key = changeLog.getKey();
				ChangeType changeType = changeLog.getChangeType();
				listeners = propertyChangeListeners.get(key);
				if (CommonUtil.hasData(listeners)) {
					for (ChangeListener listener : listeners) {
						LOG.info(
								"Calling PropertyChangeListener ({}) for property : {}, configuration : {}, changeType : {}",
								listener.getClass().getName(), key, name, changeType);
						listener.propertyChanged(name, changeLog, context);
					}
				} else {
					LOG.debug("No PropertyChangeListener found for property : {} configuration : {}", key, name);
				}
			}
		} else {
			LOG.info("No PropertyChangeListener found for configuration : {}", name);
		}
	}

	/**
	 * Both sets are converted to string maps with toString, then every key in their union is
	 * classified. Old {a=1,b=2} and new {b=2,c=3} give DELETED a (old 1) and ADDED c (new 3); b is
	 * unchanged and logs nothing. Order follows HashSet iteration, not key order.
	 */
	private List<ChangeLog> getChangeLogs(Properties inProps) {
		final List<ChangeLog> changeLogs = new ArrayList<>();

		Map<String, String> oldProps = new HashMap<String, String>();
		Map<String, String> newProps = new HashMap<String, String>();

		if (properties != null) {
			Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
			for (Map.Entry<Object, Object> entry : entrySet) {
				oldProps.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}

		if (inProps != null) {
			Set<Map.Entry<Object, Object>> entrySet = inProps.entrySet();
			for (Map.Entry<Object, Object> entry : entrySet) {
				newProps.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}

		Set<Object> allKeys = new HashSet<>();
		allKeys.addAll(newProps.keySet());
		allKeys.addAll(oldProps.keySet());

		String oldValue;
		String newValue;

		int added = 0;
		int updated = 0;
		int deleted = 0;

		for (Iterator<Object> it = allKeys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!oldProps.containsKey(key)) {
				newValue = newProps.get(key);
				changeLogs.add(new ChangeLog(ChangeType.ADDED, key, null, newValue));
				added++;
			} else if (!newProps.containsKey(key)) {
				oldValue = oldProps.get(key);
				changeLogs.add(new ChangeLog(ChangeType.DELETED, key, oldValue, null));
				deleted++;
			} else {
				// May want to take into consideration that this may be
				// a different type (delete from file & add into properties
				// server)
				newValue = newProps.get(key);
				oldValue = oldProps.get(key);
				// A null new value counts as UPDATED only when the old one was non-null.
				if (newValue == null) {
					if (oldValue != null) {
						changeLogs.add(new ChangeLog(ChangeType.UPDATED, key, oldValue, null));
						updated++;
					}
					continue;
				} else if (!newValue.equals(oldValue)) {
					changeLogs.add(new ChangeLog(ChangeType.UPDATED, key, oldValue, newValue));
					updated++;
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("Config {} - Old Number of Properties : {}", name, oldProps.size());
			LOG.debug("Config {} - Properties Added : {}", name, added);
			LOG.debug("Config {} - Properties Deleted : {}", name, deleted);
			LOG.debug("Config {} - Properties Updated : {}", name, updated);
			LOG.debug("Config {} - New Number of Properties : {}", name, newProps.size());
		}
		return changeLogs;
	}

	/**
	 * Equal when both are the same reference (including both null) or both non-null with the same
	 * timestamp; null against non-null is unequal.
	 */
	private boolean isEquals(Change first, Change second) {
		if (first == second) {
			return true;
		}
		return (first != null && second != null && first.getTimestamp() == second.getTimestamp()) ? true : false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Name : ").append(getName()).append("\n");
		// Shows only name and scope, unlike printSummary.
		sb.append("Scope : ").append(context.getScope());
		return sb.toString();
	}

	/**
	 * The SystemChangeListener marker keeps this listener through removeAllListeners.
	 */
	private class ConfigBeanListener extends ChangeListenerAdapter implements SystemChangeListener {

		Class<?> configClass;

		ConfigBeanListener(Class<?> configClass) {
			this.configClass = configClass;
		}

		@Override
		public void configurationChanged(String configName, List<ChangeLog> changeLogs, Context context) {
			// Exceptions are caught and logged so a failing bean refresh doesn't stop the
			// configuration listeners after it in callListeners.
			try {
				Object configInstance = getConfigClassInstance(configClass);
				if (configInstance != null) {
					// A proxy instance is refreshed through its ConfigProxyHandler; any other
					// instance is updated by TypeUtil.refreshBean from the change logs.
					if (Proxy.isProxyClass(configInstance.getClass())) {
						ConfigProxyHandler proxy = ConfigProxyHandler.class
								.cast(Proxy.getInvocationHandler(configInstance));
						proxy.refreshProxy();
					} else {
						TypeUtil.refreshBean(ConfigurationImpl.this, configInstance, changeLogs);
					}
				}
				// Bean listeners are called even when no instance is cached, in which case they
				// receive null.
				List<ChangeListener> changeListeners = configBeanChangeListeners.get(configClass);
				if (CommonUtil.hasData(changeListeners)) {
					for (ChangeListener changeListener : changeListeners) {
						changeListener.configurationBeanChanged(configName, changeLogs, context, configClass,
								configInstance);
					}
				}
			} catch (Exception ex) {
				LOG.error(ex, "Exception while refreshing bean : {}", configClass);
			}
		}

	}
}
