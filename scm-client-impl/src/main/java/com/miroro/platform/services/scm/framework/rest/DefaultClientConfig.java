/*
 * Holds the settings that RestClient reads each time it builds a connection: default headers,
 * timeouts, content types, charset, the error-response and redirect flags, and basic-auth
 * credentials. Default headers live in a ConcurrentHashMap. getConnection copies them after
 * Content-Type, Accept and Accept-Charset, so a default header of the same name replaces those,
 * and the client's own request headers, set later in execute, replace defaults. Other settings are
 * plain fields whose defaults are: 10000 ms to connect, 20000 ms to read, JSON for both content
 * types, UTF-8, exceptions on error responses, redirects followed, and basic auth off.
 */
package com.miroro.platform.services.scm.framework.rest;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simple implementation of {@link RestClientConfig} interface. 
 */
public class DefaultClientConfig implements RestClientConfig {
    
    /** Contains the default HTTP headers of this configuration. */
    private Map<String, String> defaultHttpHeaders = new ConcurrentHashMap<>();

    /**
     *  Connect timeout in milliseconds for the HTTP request.
     */
    private int connectTimeout = 10000;

    /**
     * Read timeout in milliseconds for the HTTP request.
     */
    private int readTimeout = 20000;
    
    /**
     * Accept Content-Type.
     */
    private ContentType acceptContentType = ContentType.APPLICATION_JSON;
    
    /**
     * Request Content-Type.
     */
    private ContentType requestContentType = ContentType.APPLICATION_JSON;

    /**
     * Desired charset of the requested response.
     */
    private String acceptCharset = "UTF-8";
    
    /**
     * Controls whether exception is thrown or not when {@link javax.ws.rs.core.Response.Status.Family#CLIENT_ERROR} or 
     * {@link javax.ws.rs.core.Response.Status.Family#SERVER_ERROR} response is received.
     */
    private boolean raiseExceptionOnErrorResponse = true;
    
    
    /**
     * Controls how HTTP redirects should be handled. 
     */
    private boolean followRedirects = true;
    
    /**
     * Controls whether SSL Basic authentication should be used for every HTTP request.
     */
    private boolean useSSLAuthentication = false;
    
    /**
     * User id used for SSL basic authentication. 
     */
    private String userId;
    
    /**
     * Password used for SSL basic authentication. 
     */
    private String password;

    @Override
    public Map<String, String> getDefaultHeaders() {
        // Returns a read-only live view rather than a copy, so later additions show through it and
        // writes through it throw UnsupportedOperationException.
        return Collections.unmodifiableMap(defaultHttpHeaders);
    }

    @Override
    public String getDefaultHeader(String key) {
        // The check gives a clear message, since ConcurrentHashMap would reject a null key anyway.
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for default header.");
        }
        return defaultHttpHeaders.get(key);
    }

    @Override
    public boolean containsDefaultHeader(String key) {
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for default header.");
        }
        return defaultHttpHeaders.containsKey(key);
    }
    
    @Override
    public void addDefaultHeader(String key, String value) {
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for default header.");
        }
        // A null value is stored as the empty string because ConcurrentHashMap rejects null
        // values, so addDefaultHeader("X", null) sends X with an empty value.
        defaultHttpHeaders.put(key, value == null ? RestClientConstant.EMPTY : value);
    }

    @Override
    public void addDefaultHeaders(Map<String, String> headers) {
        // The same null-to-empty mapping applies to each entry, and a name already present has its
        // value replaced.
        if (RestClientUtil.hasData(headers) && headers.containsKey(null)) {
            throw new NullPointerException("Null key is not allowed for default header.");
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            defaultHttpHeaders.put(header.getKey(), header.getValue() == null ? RestClientConstant.EMPTY : header.getValue());
        }
    }

    @Override
    public String removeDefaultHeader(String key) {
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for default header.");
        }
        return defaultHttpHeaders.remove(key);
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        // RestClient applies this only when it is above zero; zero or a negative value leaves the
        // connection's own setting.
        this.readTimeout = readTimeout;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        // Same rule as the read timeout: only values above zero reach the connection.
        this.connectTimeout = connectTimeout;
    }

    @Override
    public String getAcceptCharset() {
        return acceptCharset;
    }

    @Override
    public void setAcceptCharset(String acceptCharset) {
        // A null charset means no Accept-Charset header is sent.
        this.acceptCharset = acceptCharset;
    }

    @Override
    public ContentType getAcceptContentType() {
        return acceptContentType;
    }

    @Override
    public void setAcceptContentType(ContentType acceptContentType) {
        this.acceptContentType = acceptContentType;
    }

    @Override
    public ContentType getRequestContentType() {
        return requestContentType;
    }

    @Override
    public void setRequestContentType(ContentType requestContentType) {
        // Decides how a body is written: JSON through Gson, and HTML or plain text only for String
        // bodies. If this is null, any non-null body fails with RestClientException.
        this.requestContentType = requestContentType;
    }
    
    @Override
    public boolean isRaiseExceptionOnErrorResponse() {
        return raiseExceptionOnErrorResponse;
    }

    @Override
    public void setRaiseExceptionOnErrorResponse(boolean raiseExceptionOnError) {
        // When true, execute throws RestClientException carrying the RestResponse for every
        // non-2xx family. When false, the response is returned with the error-stream body.
        this.raiseExceptionOnErrorResponse = raiseExceptionOnError;
    }

    @Override
    public boolean isFollowRedirects() {
        return followRedirects;
    }

    @Override
    public void setFollowRedirects(boolean followRedirects) {
        // Applied with setInstanceFollowRedirects, so only that connection is affected.
        this.followRedirects = followRedirects;
    }

    @Override
    public boolean isUseSSLAuthentication() {
        return useSSLAuthentication;
    }

    @Override
    public void setUseSSLAuthentication(boolean useSSLAuthentication) {
        // Takes effect only on HTTPS connections; for plain HTTP a warning is logged and no
        // Authorization header is sent.
        this.useSSLAuthentication = useSSLAuthentication;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        // Joined with userId as userId:password, then encoded to Base64 from UTF-8 and sent after
        // "Basic " in the Authorization header.
        this.password = password;
    }
}
