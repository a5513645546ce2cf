/*
 * Fetches configuration data from a remote SCM server over REST and turns the server's JSON
 * envelopes into client-side objects. The constructor fixes the base URI, a shared
 * DefaultClientConfig carrying this client's identity headers, and the Gson type tokens. Each
 * public call then builds a URI with a fresh ScmUriBuilder, creates a new RestClient on the shared
 * config, and adds the API key header. It sends a GET or POST, times it, and branches on the HTTP
 * status. Status 200 is decoded with the matching type token, 404 on configuration fetches becomes
 * NoSuchConfigurationException, other statuses become ClientException after their plain-text body
 * is logged, and transport failures are wrapped in ClientException, while telemetry posts only log
 * their failures.
 */
package com.miroro.platform.scm.client.storage.server;

import com.google.gson.reflect.TypeToken;
import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.scm.client.ConfigurationInfo;
import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.provider.ProviderContext;
import com.miroro.platform.scm.client.exception.ClientException;
import com.miroro.platform.scm.client.exception.NoSuchConfigurationException;
import com.miroro.platform.scm.client.impl.BatchImpl;
import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.scm.client.impl.PropertyFetchResponse;
import com.miroro.platform.services.scm.dto.GetChangesResponse;
import com.miroro.platform.services.scm.dto.GetConfigNamesResponse;
import com.miroro.platform.services.scm.dto.GetConfigurationResponse;
import com.miroro.platform.services.scm.dto.GetScopesResponse;
import com.miroro.platform.services.scm.dto.GetTypedConfigurationRequest;
import com.miroro.platform.services.scm.dto.GetTypedConfigurationResponse;
import com.miroro.platform.services.scm.enums.ClientContext;
import com.miroro.platform.services.scm.enums.Header;
import com.miroro.platform.services.scm.framework.rest.ContentType;
import com.miroro.platform.services.scm.framework.rest.DefaultClientConfig;
import com.miroro.platform.services.scm.framework.rest.RestClient;
import com.miroro.platform.services.scm.framework.rest.RestClientException;
import com.miroro.platform.services.scm.framework.rest.RestResponse;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.telemetry.dto.ClientBootstrapTelemetry;
import com.miroro.platform.services.scm.telemetry.dto.ConfigurationResolution;
import com.miroro.platform.services.scm.telemetry.dto.ResponseTimes;
import com.miroro.platform.services.scm.wrappers.ServiceRequest;
import com.miroro.platform.services.scm.wrappers.ServiceResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for getting the configurations by communicating
 * with the SCM Server via REST using a thin client.
 * @see DefaultClientConfig
 */
public class ThinScmServerProxyImpl implements ScmServerProxy {

    private static final Logger LOG = LoggerFactory.getLogger(ThinScmServerProxyImpl.class);

    /**
     * Read once from the client config in the constructor; every ScmUriBuilder created in this
     * class starts from this value.
     */
    protected String baseUri = null;
    /**
     * Kept for the life of the proxy so that ensureRequestHeaders can read the API key again at
     * each request instead of copying it once.
     */
    protected ConfigurationManager configurationManager = null;
    /**
     * Shared by every RestClient built in this class, so the default headers added in the
     * constructor are sent with every request, whichever method makes it.
     */
    private DefaultClientConfig restConfig = new DefaultClientConfig();

    /**
     * Gson TypeToken captures of the full generic ServiceResponse types. A plain class literal
     * would lose the payload type to erasure, and the payload would not decode into the DTO. They
     * are built once per instance in the constructor and reused by every call.
     */
    private Type GET_SCOPES_TYPE;
    private Type GET_CONFIG_NAMES_TYPE;
    private Type GET_CHANGES_TYPE;
    private Type GET_CONFIGURATION_TYPE;
    private Type GET_TYPED_CONFIGURATION_TYPE;

    /**
     * Keys looked up in the client-versions map by getDefaultHeaders. The order in which they are
     * checked there decides which one supplies the client version header.
     */
    private static final String SCM_CLIENT_SPRING = "scm-client-spring";
    private static final String SCM_CLIENT_EE = "scm-client-ee";
    private static final String SCM_CLIENT_CORE = "scm-client-core";
    private static final String SCM_CLIENT_IMPL = "scm-client-impl";

    /**
     * Method to initialize the ScmServerProxy instance.
     */
    public ThinScmServerProxyImpl(final ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
        this.baseUri = configurationManager.getClientConfig().getSCMBaseUri();
        // Default headers are computed only here, so identity values from context discovery, such
        // as IP, app name, cloud and node, are fixed when the proxy is built and are not refreshed
        // later.
        Map<String, String> defaultHeaders = getDefaultHeaders(configurationManager.getContextDiscovery());
        // With this off, error statuses come back as a RestResponse whose code the switch
        // statements below inspect. The 404 and default branches in every fetch method depend on
        // that.
        restConfig.setRaiseExceptionOnErrorResponse(false);
        restConfig.addDefaultHeaders(defaultHeaders);

        // The tokens must exist before any fetch runs, since each 200 branch passes one of them to
        // getResponseEntity to decode the envelope.
        GET_SCOPES_TYPE = new TypeToken<ServiceResponse<GetScopesResponse>>() { }.getType();
        GET_CONFIG_NAMES_TYPE = new TypeToken<ServiceResponse<GetConfigNamesResponse>>() { }.getType();
        GET_CHANGES_TYPE = new TypeToken<ServiceResponse<GetChangesResponse>>() { }.getType();
        GET_CONFIGURATION_TYPE = new TypeToken<ServiceResponse<GetConfigurationResponse>>() { }.getType();
        GET_TYPED_CONFIGURATION_TYPE = new TypeToken<ServiceResponse<GetTypedConfigurationResponse>>() { }.getType();
    }


    @Override
    public HttpClientType getClientType() {
        // Marks this proxy as the thin REST variant, so callers can tell which transport is in
        // use.
        return HttpClientType.THIN;
    }


    /**
     * Method to get the configuration from SCM Server for a given {@link Context}
     * and configurationName.
     */
    @Override
    public Properties getProperties(final Context context, final String configName,
        final PropertyFetchResponse fetchResponse, final boolean ignoreRoot) throws ClientException {

        // The consumer from the context serves as the service name in the configuration URI,
        // together with the context's scope.
        ScmUriBuilder builder = new ScmUriBuilder(baseUri);
        String serviceName = context.getConsumer();
        String scope = context.getScope();

        // ignoreRoot is only passed through to the URI builder; this class does not interpret it.
        String uri = builder.getConfigurationUri(serviceName, scope, configName, ignoreRoot);

        // Starts empty, so a 200 reply with no body or no payload returns an empty Properties
        // object rather than null.
        Properties props = new Properties();
        RestClient restClient = new RestClient(restConfig);

        try {

            LOG.info("Requesting configuration from SCM server using ThinClient : {}", uri);

            // The API key header is added to this RestClient on top of the defaults it inherits
            // from restConfig.
            ensureRequestHeaders(restClient);
            // The measured time covers the GET and reading the status code; decoding the body
            // afterwards is not included.
            long start = System.currentTimeMillis();
            RestResponse restResponse = restClient.get(uri);
            int responseCode = restResponse.getResponseCode();
            long timeTaken = System.currentTimeMillis() - start;
            // Only this method records response times into fetchResponse; the other calls just log
            // their timing. It runs before the status switch, so 404 and error replies are
            // recorded as well.
            setResponseTimes(uri, fetchResponse, restResponse, timeTaken);

            LOG.info("ResponseCode {} received from SCM server in {} ms, while getting configuration using ThinClient : {}",
                responseCode, timeTaken, uri);


            ServiceResponse<GetConfigurationResponse> serviceResponse = null;
            switch (responseCode) {
            case 200:
                serviceResponse = restResponse.getResponseEntity(GET_CONFIGURATION_TYPE);
                if (serviceResponse != null && serviceResponse.getPayload() != null) {
                    // putAll copies every key and value from the decoded server configuration into
                    // the empty local Properties object.
                    props.putAll(serviceResponse.getPayload().getConfiguration().getProperties());
                }
                break;
            case 404:
                // A 404 means the server has no such configuration for this consumer and scope. It
                // is reported as a distinct exception so callers can tell it apart from other
                // failures.
                throw new NoSuchConfigurationException("Unable to find the requested configuration : " + configName);
            default:
                // The error body is read as plain text only for the log; the thrown exception
                // carries just the status code.
                String message = restResponse.getResponseEntity(String.class, ContentType.TEXT_PLAIN);
                LOG.warn("Unsupported status {} returned while getting configuration from SCM server using ThinClient : {}\nError Details: {}",
                    responseCode, uri, message);

                throw new ClientException("Error getting configuration from SCM server with responseCode : " + responseCode);
            }

            return props;

        } catch (ClientException cEx) {
            // Lets exceptions thrown from the switch pass through unchanged, so that only the
            // RestClientException handler below wraps transport failures.
            throw cEx;
        } catch (RestClientException e) {
            LOG.error("Error while getting configuration from SCM server using ThinClient : {}, message : {}", uri, e.getRootMessage());
            // Wrapping keeps the original exception as the cause, while the log shows the
            // innermost message through getRootMessage.
            throw new ClientException(e);
        }
    }

    /**
     * Resolves a configuration bound to a class by posting the whole context to the
     * typed-configuration endpoint, and returns the decoded payload on 200.
     */
    @Override
    public <T> GetTypedConfigurationResponse getConfiguration(final Context context, final Class<T> configurationClass) throws ClientException {

        ScmUriBuilder builder = new ScmUriBuilder(baseUri);
        // The URI is derived from the Class object. The request body carries environment, cloud,
        // node, version, scope and both property maps.
        String uri = builder.getTypedConfigurationUri(context.getConsumer(), context.getScope(), configurationClass);

        RestClient restClient = new RestClient(restConfig);
        // The context must be a ProviderContext at runtime because of the cast; otherwise a
        // ClassCastException is thrown before any request is sent.
        GetTypedConfigurationRequest configurationRequest =
            new GetTypedConfigurationRequest(context.getEnvironment(), context.getCloud(), context.getNode(),
                context.getVersion(), context.getScope(), context.getContextProperties(), ((ProviderContext)context).getProviderContextProperties());

        ServiceRequest<GetTypedConfigurationRequest> request = new ServiceRequest<GetTypedConfigurationRequest>();
        request.setPayload(configurationRequest);

        try {

            LOG.info("Requesting typed configuration from SCM server using ThinClient : {}", uri);

            ensureRequestHeaders(restClient);
            long start = System.currentTimeMillis();
            // POST is used here, unlike the GET in getProperties, because the resolution inputs
            // travel in the request body.
            RestResponse restResponse = restClient.post(uri, request);
            int responseCode = restResponse.getResponseCode();
            long timeTaken = System.currentTimeMillis() - start;

            LOG.info("ResponseCode {} received from SCM server in {} ms, while getting typed configuration using ThinClient : {}",
                responseCode, timeTaken, uri);


            ServiceResponse<GetTypedConfigurationResponse> serviceResponse = null;
            switch (responseCode) {
            case 200:
                serviceResponse = restResponse.getResponseEntity(GET_TYPED_CONFIGURATION_TYPE);
                // The server payload is returned directly, without copying it into client types.
                return serviceResponse.getPayload();
            case 404:
                throw new NoSuchConfigurationException("Unable to find the requested typed configuration : " + configurationClass);
            default:
                String message = restResponse.getResponseEntity(String.class, ContentType.TEXT_PLAIN);
                LOG.warn("Unsupported status {} returned while getting typed configuration from SCM server using ThinClient : {}\nError Details: {}",
                    responseCode, uri, message);

                throw new ClientException("Error getting typed configuration from SCM server with responseCode : " + responseCode);
            }

        } catch (ClientException cEx) {
            throw cEx;
        } catch (RestClientException e) {
            LOG.error("Error while getting typed configuration from SCM server using ThinClient : {}, message : {}", uri, e.getRootMessage());
            throw new ClientException(e);
        }
    }

    /**
     * Follows the same flow as getConfiguration, but asks for the batch configuration and wraps
     * the resulting payload in BatchImpl.
     */
    @Override
    public Batch getConfigurations(final Context context) throws ClientException {

        ScmUriBuilder builder = new ScmUriBuilder(baseUri);
        // A fixed name string stands in for a Class, which selects the String overload of
        // getTypedConfigurationUri. The 404 message reports this same string.
        String configurationClass = "com.miroro.platform.services.scm.batch";
        String uri = builder.getTypedConfigurationUri(context.getConsumer(), context.getScope(), configurationClass);

        RestClient restClient = new RestClient(restConfig);
        GetTypedConfigurationRequest configurationRequest =
            new GetTypedConfigurationRequest(context.getEnvironment(), context.getCloud(), context.getNode(),
                context.getVersion(), context.getScope(), context.getContextProperties(), ((ProviderContext)context).getProviderContextProperties());

        ServiceRequest<GetTypedConfigurationRequest> request = new ServiceRequest<GetTypedConfigurationRequest>();
        request.setPayload(configurationRequest);

        try {

            LOG.info("Requesting batch typed configuration from SCM server using ThinClient : {}", uri);

            ensureRequestHeaders(restClient);
            long start = System.currentTimeMillis();
            RestResponse restResponse = restClient.post(uri, request);
            int responseCode = restResponse.getResponseCode();
            long timeTaken = System.currentTimeMillis() - start;

            LOG.info("ResponseCode {} received from SCM server in {} ms, while getting batch typed configuration using ThinClient : {}",
                responseCode, timeTaken, uri);


            ServiceResponse<GetTypedConfigurationResponse> serviceResponse = null;
            switch (responseCode) {
            case 200:
                serviceResponse = restResponse.getResponseEntity(GET_TYPED_CONFIGURATION_TYPE);
                // BatchImpl receives the raw typed payload, so any split into individual
                // configurations happens there.
                return new BatchImpl(serviceResponse.getPayload());
            case 404:
                throw new NoSuchConfigurationException("Unable to find the requested batch typed configuration : " + configurationClass);
            default:
                String message = restResponse.getResponseEntity(String.class, ContentType.TEXT_PLAIN);
                LOG.warn("Unsupported status {} returned while getting batch typed configuration from SCM server using ThinClient : {}\nError Details: {}",
                    responseCode, uri, message);

                throw new ClientException("Error getting batch typed configuration from SCM server with responseCode : " + responseCode);
            }

        } catch (ClientException cEx) {
            throw cEx;
        } catch (RestClientException e) {
            LOG.error("Error while getting batch typed configuration from SCM server using ThinClient : {}, message : {}", uri, e.getRootMessage());
            throw new ClientException(e);
        }
    }


    /**
     * A polling call that asks the server what changed for the given services. It returns null
     * rather than throwing when there is nothing new.
     */
    @Override
    public GetChangesResponse getChanges(final List<String> services, final boolean includeAdminChanges) throws ClientException {

        ScmUriBuilder builder = new ScmUriBuilder(baseUri);
        // The service list and the includeAdminChanges flag are both encoded into the URI by the
        // builder.
        String uri = builder.getChangesUri(services, includeAdminChanges);

        RestClient restClient = new RestClient(restConfig);

        try {

            // Logged at debug rather than info, unlike the configuration fetches, because this
            // call runs on the polling path.
            LOG.debug("SCM Polling: Requesting changes from SCM server using ThinClient : {}", uri);

            ensureRequestHeaders(restClient);
            long start = System.currentTimeMillis();
            RestResponse restResponse = restClient.get(uri);
            int responseCode = restResponse.getResponseCode();
            long timeTaken = System.currentTimeMillis() - start;

            LOG.debug("SCM Polling: ResponseCode {} received from SCM server in {} ms, while getting changes using ThinClient : {}",
                responseCode, timeTaken, uri);


            ServiceResponse<GetChangesResponse> serviceResponse = null;
            switch (responseCode) {
            case 200:
                serviceResponse = restResponse.getResponseEntity(GET_CHANGES_TYPE);
                break;
            // 204 and 304 leave serviceResponse null and drop through to the null check below.
            // This makes "no changes" a null return instead of an exception.
            case 204:
            case 304:
                break;
            default:
                String message = restResponse.getResponseEntity(String.class, ContentType.TEXT_PLAIN);
                LOG.warn("SCM Polling: Unsupported status {} returned while getting changes from SCM server using ThinClient : {}\nError Details: {}",
                    responseCode, uri, message);

                throw new ClientException("SCM Polling: Error getting changes from SCM server with responseCode : " + responseCode);
            }

            // Null is returned for 204, for 304, or for a 200 whose body or payload is missing.
            // For example, a 304 reply yields null with only a debug log.
            if (serviceResponse == null || serviceResponse.getPayload() == null) {
                LOG.debug("SCM Polling: GetChanges API returned no content with response code : {}", responseCode);
                return null;
            }

            // The size and server IP are read from the payload only for this log line.
            LOG.debug("SCM Polling: Successfully retrieved {} changes from SCM Server IP {} using ThinClient : {}",
                serviceResponse.getPayload().getSize(), serviceResponse.getPayload().getServerIP(), uri);

            return serviceResponse.getPayload();

        } catch (ClientException cEx) {
            throw cEx;
        } catch (RestClientException e) {
            // Transport failures during polling are logged at warn rather than error, but they are
            // still wrapped and rethrown.
            LOG.warn("SCM Polling: Error while getting changes from SCM server using ThinClient : {}, message : {}", uri, e.getRootMessage());
            throw new ClientException(e);
        }
    }

    /**
     * A tooling call with only a 200 branch: any other status, including 404, goes to default and
     * becomes a plain ClientException.
     */
    @Override
    public List<String> getScopes(final String serviceName) throws ClientException {

        ScmUriBuilder builder = new ScmUriBuilder(baseUri);
        String uri = builder.getScopesUri(serviceName);

        RestClient restClient = new RestClient(restConfig);

        try {

            LOG.debug("SCM Tooling: Requesting scopes from SCM server using ThinClient : {}", uri);

            ensureRequestHeaders(restClient);
            long start = System.currentTimeMillis();
            RestResponse restResponse = restClient.get(uri);
            int responseCode = restResponse.getResponseCode();
            long timeTaken = System.currentTimeMillis() - start;

            LOG.debug("SCM Tooling: ResponseCode {} received from SCM server in {} ms, while getting scopes using ThinClient : {}",
                responseCode, timeTaken, uri);


            ServiceResponse<GetScopesResponse> serviceResponse = null;
            switch (responseCode) {
            case 200:
                serviceResponse = restResponse.getResponseEntity(GET_SCOPES_TYPE);
                // The scope list is taken straight from the decoded payload without copying.
                return serviceResponse.getPayload().getScopes();
            default:
                String message = restResponse.getResponseEntity(String.class, ContentType.TEXT_PLAIN);
                LOG.warn("SCM Tooling: Unsupported status {} returned while getting scopes from SCM server using ThinClient : {}\nError Details: {}",
                    responseCode, uri, message);

                throw new ClientException("SCM Tooling: Error getting scopes from SCM server with responseCode : " + responseCode);
            }

        } catch (ClientException cEx) {
            throw cEx;
        } catch (RestClientException e) {
            LOG.error("SCM Tooling: Error while getting scopes from SCM server using ThinClient : {}, message : {}", uri, e.getRootMessage());
            throw new ClientException(e);
        }
    }


    /**
     * A tooling call that lists configuration names for a service and scope, and turns them into
     * client ConfigurationInfo objects.
     */
    @Override
    public List<ConfigurationInfo> getConfigNames(final String serviceName, final String scopeName) throws ClientException {

        ScmUriBuilder builder = new ScmUriBuilder(baseUri);
        String uri = builder.getConfigNamesUri(serviceName, scopeName);

        RestClient restClient = new RestClient(restConfig);

        try {

            LOG.debug("SCM Tooling: Requesting config names from SCM server using ThinClient : {}", uri);

            ensureRequestHeaders(restClient);
            long start = System.currentTimeMillis();
            RestResponse restResponse = restClient.get(uri);
            int responseCode = restResponse.getResponseCode();
            long timeTaken = System.currentTimeMillis() - start;

            LOG.debug("SCM Tooling: ResponseCode {} received from SCM server in {} ms, while getting scopes using ThinClient : {}",
                responseCode, timeTaken, uri);


            ServiceResponse<GetConfigNamesResponse> serviceResponse = null;

            switch (responseCode) {
            case 200:
                serviceResponse = restResponse.getResponseEntity(GET_CONFIG_NAMES_TYPE);

                // A 200 reply without a payload returns null, and so does a payload whose list is
                // null or empty, through populateConfigurationInfo. Callers therefore get null,
                // never an empty list.
                if (serviceResponse.getPayload() != null) {
                    return populateConfigurationInfo(serviceResponse.getPayload().getConfigurations());
                }

                return null;
            default:
                String message = restResponse.getResponseEntity(String.class, ContentType.TEXT_PLAIN);
                LOG.warn("SCM Tooling: Unsupported status {} returned while getting config names from SCM server using ThinClient : {}\nError Details: {}",
                    responseCode, uri, message);

                throw new ClientException("SCM Tooling: Error getting config names from SCM server with responseCode : " + responseCode);
            }

        } catch (ClientException cEx) {
            throw cEx;
        } catch (RestClientException e) {
            LOG.error("SCM Tooling: Error while getting config names from SCM server using ThinClient : {}, message : {}", uri, e.getRootMessage());
            throw new ClientException(e);
        }

    }

    /**
     * Wraps the resolution record in a ServiceRequest envelope and hands it to the private poster
     * below.
     */
    @Override
    public void postTelemetryData(final Context context, final ConfigurationResolution configResolution) {

        ServiceRequest<ConfigurationResolution> request = new ServiceRequest<>();
        request.setPayload(configResolution);

        postTelemetryData(request);
    }

    /**
     * Wraps the bootstrap telemetry in the same kind of envelope and sends it through the same
     * private poster.
     */
    @Override
    public void postTelemetryData(final ClientBootstrapTelemetry clientBootstrapTelemetry) {
        ServiceRequest<ClientBootstrapTelemetry> request = new ServiceRequest<>();
        request.setPayload(clientBootstrapTelemetry);

        postTelemetryData(request);
    }

    /**
     * Sends telemetry as fire-and-forget. The response code is logged but not checked, and a
     * RestClientException is logged at warn and swallowed, so a telemetry failure never reaches
     * the caller as a ClientException.
     */
    private <T> void postTelemetryData(final ServiceRequest<T> request) {

        // The telemetry URL comes only from the base URI; no context values are part of it.
        String uri = new ScmUriBuilder(baseUri).getTelemetryUrl();

        RestClient restClient = new RestClient(restConfig);

        try {

            LOG.info("SCM Telemetry: Posting telemetry data to SCM server using ThinClient : {}", uri);

            ensureRequestHeaders(restClient);
            long start = System.currentTimeMillis();
            RestResponse restResponse = restClient.post(uri, request);
            int responseCode = restResponse.getResponseCode();
            long timeTaken = System.currentTimeMillis() - start;

            LOG.debug("SCM Telemetry: ResponseCode {} received from SCM server in {} ms, while posting telemetry data using ThinClient : {}",
                responseCode, timeTaken, uri);

        } catch (RestClientException e) {
            LOG.warn("SCM Telemetry: Error while posting telemetry data to SCM server using ThinClient : {}, message : {}", uri, e.getRootMessage());
        }
    }

    /**
     * The key is read from the client config on each call, so a changed API key applies to the
     * next request. It is added per RestClient because it is not part of restConfig's default
     * headers.
     */
    private void ensureRequestHeaders(final RestClient restClient) {
        restClient.addRequestHeader(Header.WM_SEC_AUTH_TOKEN.getKey(), this.configurationManager.getClientConfig().getApiKey());
    }

    private Map<String, String> getDefaultHeaders(final ContextDiscovery contextDiscovery) {
        // A HashMap keeps the last value put for a key, so later entries, including the
        // client-version entries from context discovery, overwrite any earlier header with the
        // same key.
        Map<String, String> headers = new HashMap<String, String>();
        // The IP, app name and environment are each sent twice, once under a Header key and once
        // under a ClientContext header name.
        headers.put(Header.WM_CONSUMER_IP.getKey(), contextDiscovery.getIpAddress());
        headers.put(Header.WM_CONSUMER_NAME.getKey(), contextDiscovery.getAppName());
        headers.put(Header.WM_CONSUMER_ENV.getKey(), contextDiscovery.getEnvironment());

        // This header takes the enum's own default value, not a value from context discovery.
        headers.put(Header.CACHE_CONTROL.getKey(), Header.CACHE_CONTROL.getDefaultValue());

        headers.put(ClientContext.CONSUMER_APP_NAME.getHeaderProperty(), contextDiscovery.getAppName());
        headers.put(ClientContext.CONSUMER_APP_VERSION.getHeaderProperty(), contextDiscovery.getAppVersion());
        headers.put(ClientContext.CONSUMER_APP_ENVIRONMENT.getHeaderProperty(), contextDiscovery.getEnvironment());
        headers.put(ClientContext.CONSUMER_CLOUD_ENVIRONMENT.getHeaderProperty(), contextDiscovery.getCloudEnvironment());
        headers.put(ClientContext.CONSUMER_CLOUD_DC.getHeaderProperty(), contextDiscovery.getCloudDc());
        headers.put(ClientContext.CONSUMER_CLOUD.getHeaderProperty(), contextDiscovery.getCloud());
        headers.put(ClientContext.CONSUMER_NODE.getHeaderProperty(), contextDiscovery.getNode());
        headers.put(ClientContext.CONSUMER_IP.getHeaderProperty(), contextDiscovery.getIpAddress());

        // getClientVersions must return a non-null map, since it is iterated directly. Each entry
        // is copied as a header under its own key.
        Map<String, String> clientVersions = contextDiscovery.getClientVersions();
        for (Map.Entry<String, String> entry : clientVersions.entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }

        // Picks the first non-blank version in the order core, spring, ee, impl. For example, with
        // core blank and spring set, the spring value is used and the ee and impl entries are
        // never consulted.
        String ccmClientVersion = clientVersions.get(SCM_CLIENT_CORE);
        ccmClientVersion = StringUtils.isNotBlank(ccmClientVersion) ? ccmClientVersion : clientVersions.get(SCM_CLIENT_SPRING);
        ccmClientVersion = StringUtils.isNotBlank(ccmClientVersion) ? ccmClientVersion : clientVersions.get(SCM_CLIENT_EE);
        ccmClientVersion = StringUtils.isNotBlank(ccmClientVersion) ? ccmClientVersion : clientVersions.get(SCM_CLIENT_IMPL);

        // If all four entries are blank or absent, the version header is left out entirely rather
        // than sent empty.
        if (StringUtils.isNotBlank(ccmClientVersion)) {
            headers.put(Header.CCM_CLIENT_VERSION.getKey(), ccmClientVersion);
        }

        return headers;
    }


    /**
     * Maps server DTOs to client ConfigurationInfo objects, copying only the name. Null or empty
     * input returns null, not an empty list.
     */
    private List<ConfigurationInfo> populateConfigurationInfo(final List<com.miroro.platform.services.scm.dto.ConfigurationInfo> configInfo) {

        if (configInfo == null || configInfo.isEmpty()) {
            return null;
        }

        // The list is presized to the input size because every server element maps to exactly one
        // client element.
        List<ConfigurationInfo> configNames = new ArrayList<>(configInfo.size());
        for (com.miroro.platform.services.scm.dto.ConfigurationInfo c : configInfo) {
            ConfigurationInfo config = new ConfigurationInfo();
            config.setName(c.getName());
            configNames.add(config);
        }

        return configNames;
    }

    /**
     * Splits the measured round trip into server time and network time, and appends the result to
     * fetchResponse's processing times.
     */
    private void setResponseTimes(final String path, final PropertyFetchResponse fetchResponse, final RestResponse restResponse, final long timeTaken) {
        try {
            ResponseTimes responseTime = new ResponseTimes();
            responseTime.setPath(path);

            // Only the first value of each timestamp header is used; a header the server did not
            // send reads as null here, and the server time then stays 0.
            String inTimeStamp = restResponse.getResponseHeaderFirstValue(Header.WM_SVC_INTIMESTAMP.getKey());
            String outTimeStamp = restResponse.getResponseHeaderFirstValue(Header.WM_SVC_OUTTIMESTAMP.getKey());

            // Server time is taken from the timestamp headers when both are present, else 0.
            responseTime.setServerTime(0);
            if (inTimeStamp != null && outTimeStamp != null) {
                // Worked example: an in-timestamp of 1000 and an out-timestamp of 1040 give a
                // server time of 40; with timeTaken 120, the network time below becomes 80. A
                // non-numeric header throws NumberFormatException, which skips adding the entry
                // and goes to the catch.
                long configResolutionServerTime = (Long.valueOf(outTimeStamp) - Long.valueOf(inTimeStamp));
                responseTime.setServerTime(configResolutionServerTime);
            }

            // compute and set client network time
            responseTime.setNetworkTime(timeTaken - responseTime.getServerTime());

            //Add to the collection
            fetchResponse.getProcessingTimes().addResponseTime(responseTime);
        } catch (Exception ex) {
            // Any exception is logged and swallowed here, so a timing problem does not fail the
            // configuration fetch in getProperties. The exception is passed as the placeholder
            // argument of the message.
            LOG.error("Error occured during computing config resolution server time, message {}", ex);
        }
    }
}
