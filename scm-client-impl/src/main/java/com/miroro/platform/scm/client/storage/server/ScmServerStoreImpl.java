/*
 * Property store that reads everything from the configuration server instead of walking scopes
 * locally. It overrides fetch so each lookup is one proxy call per attempt, which means fetch
 * never reaches the base class's per-scope fetchProperties. setConfigurationManager must run
 * first: it builds the thin HTTP proxy from the manager, and fetch reads its retry settings from
 * the manager's client config. A call that fails with ClientException is retried per those
 * settings, but a missing config is not retried. The other methods, such as the change, scope and
 * config-name listings, pass straight through to the proxy.
 */
package com.miroro.platform.scm.client.storage.server;

import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.scm.client.ConfigurationInfo;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.exception.ClientException;
import com.miroro.platform.scm.client.exception.NoSuchConfigurationException;
import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.scm.client.impl.PropertyFetchResponse;
import com.miroro.platform.scm.client.impl.SCMClientConfigBean;
import com.miroro.platform.scm.client.storage.ChangeNotificationStore;
import com.miroro.platform.scm.client.storage.ConfigurationStore;
import com.miroro.platform.scm.client.storage.PropertyFetchStatus;
import com.miroro.platform.scm.client.storage.PropertyStoreImpl;
import com.miroro.platform.scm.client.storage.PropertyStoreType;
import com.miroro.platform.services.scm.dto.GetChangesResponse;
import com.miroro.platform.services.scm.dto.GetTypedConfigurationResponse;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.telemetry.dto.ClientBootstrapTelemetry;
import com.miroro.platform.services.scm.telemetry.dto.ConfigurationResolution;

import java.util.List;
import java.util.Properties;

public class ScmServerStoreImpl extends PropertyStoreImpl implements ConfigurationStore, ChangeNotificationStore {

	private static final Logger LOG = LoggerFactory.getLogger(ScmServerStoreImpl.class);

	/**
	 * Created only in setConfigurationManager and null until then, which the telemetry methods
	 * check for.
	 */
	private ThinScmServerProxyImpl thinProxy = null;

	@Override
	public void setConfigurationManager(ConfigurationManager configurationManager){

		// Keeps the base-class field set, because addResolution records a resolution only when a
		// manager is present.
		this.configurationManager = configurationManager;

		// on va avec la config pour le proxy
		thinProxy = new ThinScmServerProxyImpl(configurationManager);

	}

	@Override
	public PropertyStoreType getStoreType(){

		return PropertyStoreType.SERVER;

	}

	public HttpClientType getClientType(){
		return thinProxy.getClientType();
	}

	@Override
	public PropertyFetchStatus fetch(Context context, String configName, Properties aggregator, PropertyFetchResponse fetchResponse){
		return fetch(context, configName, aggregator, fetchResponse, false);
	}

	/**
	 * Replaces the base scope walk with one server request per attempt, so the server handles the
	 * scope hierarchy and ignoreRoot. The result is OKAY, NO_SUCH_CONFIG or FAILED. Fetched
	 * properties are merged into the aggregator and overwrite any keys of the same name already
	 * there.
	 */
	@Override
	public PropertyFetchStatus fetch(Context context, String configName, Properties aggregator, PropertyFetchResponse fetchResponse,
		boolean ignoreRoot){
		PropertyFetchStatus status = null;
		SCMClientConfigBean clientConfig = this.configurationManager.getClientConfig();
		boolean serverRetryEnabled = clientConfig.isServerRetryEnabled();
		int retryAttempts = clientConfig.getServerRetryAttempts();
		int serverRetryInterval = clientConfig.getServerRetryInterval();
		// Counts attempts and is raised at the top of each pass, so with retry on up to
		// retryAttempts + 1 calls are made. Example with retryAttempts 2: attempts 1 and 2 fail
		// and each one waits; attempt 3 fails with i = 3 > 2, so there is no wait and the loop
		// ends with FAILED.
		int i = 0;
		do {
			i++;
			try {
				Properties props = this.thinProxy.getProperties(context, configName, fetchResponse, ignoreRoot);
				aggregator.putAll(props);
				status = PropertyFetchStatus.OKAY;
			} catch (NoSuchConfigurationException e){
				status = PropertyFetchStatus.NO_SUCH_CONFIG;
			} catch (ClientException e){
				status = PropertyFetchStatus.FAILED;
				if (serverRetryEnabled){
					// Retries are numbered after the first call, so the failure of attempt i is
					// logged as retry i - 1, and the first failure logs nothing here.
					if (i > 1){
						LOG.warn("Server retry failed for attempt {} for config : {}", i - 1, configName);
					}
					if (i <= retryAttempts){
						try {
							LOG.info("Waiting for {}s before server retry attempt {} for config : {}", serverRetryInterval, i, configName);
							// The interval is in seconds and is turned into milliseconds by int
							// multiplication.
							Thread.sleep(serverRetryInterval * 1000);
						} catch (InterruptedException e1){
							// Restores the interrupt flag. Because the flag stays set, every later
							// sleep in this loop throws at once, so the remaining attempts run
							// without waiting.
							Thread.currentThread().interrupt();
						}
					}
				} else {
					LOG.warn("Server fetch failed and retry is disabled for config : {}", configName);
				}
			}
		} while (status == PropertyFetchStatus.FAILED && serverRetryEnabled && i <= retryAttempts);

		return status;
	}

	public List<String> getScopes(String serviceName) throws ClientException {
		return this.thinProxy.getScopes(serviceName);
	}

	public List<ConfigurationInfo> getConfigNames(String serviceName, String scopeName) throws ClientException {
		return this.thinProxy.getConfigNames(serviceName, scopeName);
	}

	/**
	 * Never reached from fetch, which this class overrides; a direct call fails with
	 * UnsupportedOperationException.
	 */
	@Override
	public PropertyFetchStatus fetchProperties(String serviceName, String scope, String configName, Properties aggregator){

		// we should not be here. if we are here, there is something strange
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> GetTypedConfigurationResponse getConfiguration(Context context, Class<T> configurationClass) throws ClientException {
		return this.thinProxy.getConfiguration(context, configurationClass);
	}

	@Override
	public Batch getConfigurations(Context context) throws ClientException {
		return this.thinProxy.getConfigurations(context);
	}

	@Override
	public GetChangesResponse getChanges(List<String> services, boolean includeAdminChanges) throws ClientException {
		return this.thinProxy.getChanges(services, includeAdminChanges);
	}

	public void postTelemetryData(Context context, ConfigurationResolution configResolution){
		// Before setConfigurationManager has built the proxy, the post is dropped with a warning
		// instead of failing.
		if (this.thinProxy == null){
			LOG.warn("Cannot post telemetry data to server as http proxy is not yet set.");
			return;
		}
		this.thinProxy.postTelemetryData(context, configResolution);
	}

	public void postTelemetryData(ClientBootstrapTelemetry clientBootstrapTelemetry){
		if (this.thinProxy == null){
			LOG.warn("Cannot post telemetry data to server as http proxy is not yet set.");
			return;
		}
		this.thinProxy.postTelemetryData(clientBootstrapTelemetry);
	}
}
