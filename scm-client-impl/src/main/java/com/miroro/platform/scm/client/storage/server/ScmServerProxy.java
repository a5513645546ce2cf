/*
 * Contract for talking to the configuration server. It fetches properties or typed configurations
 * for a context, whole batches of configurations, and change lists for a set of services. It also
 * lists the scopes a service has and the config names in a scope, and posts telemetry. The read
 * methods report failure through ClientException, while the two telemetry posts declare no checked
 * exception, so a caller cannot tell from the signature whether a post went through.
 */
package com.miroro.platform.scm.client.storage.server;

import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.scm.client.ConfigurationInfo;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.exception.ClientException;
import com.miroro.platform.scm.client.impl.PropertyFetchResponse;
import com.miroro.platform.services.scm.dto.GetChangesResponse;
import com.miroro.platform.services.scm.dto.GetTypedConfigurationResponse;
import com.miroro.platform.services.scm.telemetry.dto.ClientBootstrapTelemetry;
import com.miroro.platform.services.scm.telemetry.dto.ConfigurationResolution;

import java.util.List;
import java.util.Properties;

public interface ScmServerProxy {

	public HttpClientType getClientType();

	/**
	 * ignoreRoot carries the store's flag of the same name, so the lookup can leave the root scope
	 * out.
	 */
	public Properties getProperties(Context context, String configName, PropertyFetchResponse fetchResponse, boolean ignoreRoot)
		throws ClientException;

	public <T> GetTypedConfigurationResponse getConfiguration(Context context, Class<T> configurationClass) throws ClientException;

	public Batch getConfigurations(Context context) throws ClientException;

	public GetChangesResponse getChanges(List<String> services, boolean includeAdminChanges) throws ClientException;

	public List<String> getScopes(String serviceName) throws ClientException;

	public List<ConfigurationInfo> getConfigNames(String serviceName, String scopeName) throws ClientException;

	public void postTelemetryData(Context context, ConfigurationResolution configResolution);

	void postTelemetryData(ClientBootstrapTelemetry clientBootstrapTelemetry);
}
