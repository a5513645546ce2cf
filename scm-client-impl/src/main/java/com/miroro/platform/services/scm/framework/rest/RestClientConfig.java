package com.miroro.platform.services.scm.framework.rest;

import java.util.Map;

/**
 * This interface provides the basic configuration support for a {@link RestClient}.
 */
public interface RestClientConfig {
    
    /**
     * @return the current default header map of this config. Please make sure you never modify the map 
     *          returned from this method, as it may lead to undesired behaviour.
     */
    Map<String, String> getDefaultHeaders();

    /**
     * Gets a default header from the map of headers.
     * 
     * @param key header name
     * @return default header value, or <code>null</code> if no such header exists
     * 
     * @throws NullPointerException if the key is null.
     */
    String getDefaultHeader(String key);

    /**
     * Checks if a default header with a given name exists.
     * 
     * @param key header name
     * @return <code>true</code> if header with the given name exists, or <code>false</code> otherwise
     * 
     * @throws NullPointerException if the key is null.
     */
    boolean containsDefaultHeader(String key);

    /**
     * Adds a default header to the map of headers of this configuration.
     * 
     * @param key header name to be added
     * @param value header value to be added
     * 
     * @throws NullPointerException if the key is null.
     */
    void addDefaultHeader(String key, String value);

    /**
     * Adds map of default headers to this configuration map.
     * 
     * @param headers default header map to be added
     * 
     * @throws NullPointerException if the key is null.
     */
    void addDefaultHeaders(Map<String, String> headers);

    /**
     * Removes a get default header from the map of headers.
     * 
     * @param key name of the header to be removed
     * @return - value of the header name that has been removed, or
     * - <code>null</code> if no such header exist
     * 
     * @throws NullPointerException if the key is null.
     * 
     */
    String removeDefaultHeader(String key);

    /**
     * @return the read timeout milli second for the HTTP request sent
     */
    int getReadTimeout();

    /**
     * @param readTimeout is the read time out in milli second for the HTTP request
     */
    void setReadTimeout(int readTimeout);

    /**
     * @return the connect timeout milli second for the HTTP request sent
     */
    int getConnectTimeout();
    
    /**
     * @param connectTimeout is the connection time out in milli second for the HTTP request
     */
    void setConnectTimeout(int connectTimeout);

    /**
     * @return accept charset
     */
    String getAcceptCharset();
    
    /**
     * @param acceptCharset is the accept charset
     */
    void setAcceptCharset(String acceptCharset);

    /**
     * @return accept Content-Type
     */
    ContentType getAcceptContentType();
    
    /**
     * @param acceptContentType is the accept Content-Type
     */
    void setAcceptContentType(ContentType acceptContentType);

    /**
     * @return request Content-Type, or <code>null</code> if no value isn't set
     */
    ContentType getRequestContentType();
    
    /**
     * @param requestContentType is the request Content-Type
     */
    void setRequestContentType(ContentType requestContentType);
    
    /**
     * @return whether to raise exception or not, on a error response
     */
    boolean isRaiseExceptionOnErrorResponse();

    /**
     * @param raiseExceptionOnError is sets whether to raise the exception or not, on a error response
     */
    void setRaiseExceptionOnErrorResponse(boolean raiseExceptionOnError);

    /**
     * @return whether this configuration follows or ignoring any HTTP redirects.
     */
    boolean isFollowRedirects();
    
    /**
     * @param followRedirects is set to <code>true</code> to allow following redirects, otherwise
     * set to <code>false</code> to ignore any http redirects
     */
    void setFollowRedirects(boolean followRedirects);
    
    /**
     * @return whether this configuration would use SSL basic authentication or not
     */
    boolean isUseSSLAuthentication();
    
    /**
     * @param useSSLAuthentication is set to <code>true</code> to allow SSL basic authentication, otherwise
     * set to <code>false</code> to ignore SSL basic authentication
     */
    void setUseSSLAuthentication(boolean useSSLAuthentication);
    
    /**
     * @return user id used for SSL basic authentication
     */
    String getUserId();
    
    /**
     * @param userId is user id used for SSL basic authentication
     */
    void setUserId(String userId);
    
    /**
     * @return password used for SSL basic authentication
     */
    String getPassword();
    
    /**
     * @param password is password used for SSL basic authentication
     */
    void setPassword(String password);
}
