package com.miroro.platform.services.scm.framework.rest;

import com.google.gson.Gson;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.ws.rs.core.Response;

/**
 * A generic REST client class that works with JSON based web services. 
 */
public class RestClient {

    /** Logger instance. */
    private static final Logger LOG = LoggerFactory.getLogger(RestClient.class);

    /**
     * Configuration for REST Client.
     */
    private RestClientConfig clientConfig;

    /**
     * Collects the request headers part of the REST calls made by this client. 
     */
    private Map<String, String> requestHeaders = new ConcurrentHashMap<>();
    
    /**
     * Constructs a REST client with default configuration.
     */
    public RestClient() {
        // Uses a fresh DefaultClientConfig: JSON request and accept types, UTF-8 accept charset,
        // and exceptions raised on 4xx and 5xx responses.
        this(new DefaultClientConfig());
    }

    /**
     * Constructs a REST client with given configuration.
     */
    public RestClient(RestClientConfig clientConfig) {
        // These are JVM-wide system properties, so creating any client changes them for every
        // connection in the process. The first makes HttpURLConnection buffer error-response
        // bodies; the second turns off the SNI extension in TLS handshakes.
        System.setProperty("sun.net.http.errorstream.enableBuffering", "true");
        System.setProperty("jsse.enableSNIExtension", "false");
        // The config is kept by reference, so later changes to it apply to every call made
        // afterwards.
        this.clientConfig = clientConfig;
    }

    /**
     * @return the configuration of this rest client.
     */
    public RestClientConfig getRestClientConfig() {
        return clientConfig;
    }
    
    /**
     * Checks if this REST client contains a request header with given key.
     * 
     * @param key key of the header to be checked
     * @return <code>true</code> if request header exists, <code>false</code> otherwise
     */
    public boolean containsRequestHeader(String key) {
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for request header.");
        }
        return requestHeaders.containsKey(key);
    }

    /**
     * Adds a new request header to the REST client. If a '<code>null</code>' value
     * is found in the parameter map, then an empty value is added to the header. 
     *  
     * @param key is the name of the header to be added
     * @param value is the value of the header to be added
     * @return this rest client
     * 
     * @throws NullPointerException - if header name is '<code>null</code>
     */
    public RestClient addRequestHeader(String key, String value) {
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for request header.");
        }
        // Null values become the empty string because the ConcurrentHashMap cannot hold null.
        requestHeaders.put(key, value == null ? RestClientConstant.EMPTY : value);
        return this;
    }

    /**
     * Adds a map of headers to this REST client. This will not remove all of the current HTTP headers and re-add new ones. 
     * So old headers still stays in this REST client. If some header in the headers param map contains an existing header, then
     * the older value will be replaced.
     * 
     * @param headers are headers to be added to this REST client
     * @return this rest client
     * 
     * @throws NullPointerException - if the map contains a null header name
     */
    public RestClient addRequestHeaders(Map<String, String> headers) {
        // A null key is rejected before any entry is copied. Existing headers stay, and equal
        // names are overwritten.
        if (RestClientUtil.hasData(headers) && headers.containsKey(null)) {
            throw new NullPointerException("Null key is not allowed for request header.");
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            requestHeaders.put(header.getKey(), header.getValue() == null ? RestClientConstant.EMPTY : header.getValue());
        }
        return this;
    }

    /**
     * @param key Name of the HTTP header
     * @return Value of HTTP header, or <code> null </code> if no such header exists 
     * 
     * @throws NullPointerException - if header name is '<code>null</code>
     */
    public String getRequestHeader(String key) {
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for request header.");
        }
        return requestHeaders.get(key);
    }

    /**
     * @return unmodifiable map of all the request headers attached to this REST client
     */
    public Map<String, String> getRequestHeaders() {
        // Live read-only view: later additions and removals show through it.
        return Collections.unmodifiableMap(this.requestHeaders);
    }

    /**
     * Removes a request header with the given key from hearder map of this REST client.
     * If no value exists for the supplied key, then <code>null</code> is returned. 
     * 
     * @param key - name of the request header to be removed
     * @return the current value of the request header (before removing), or <code>null</code> if not request header exists
     * 
     * @throws NullPointerException - if header name is '<code>null</code>
     */
    public String removeRequestHeader(String key) {
        if (key == null) {
            throw new NullPointerException("Null key is not allowed for request header.");
        }
        return this.requestHeaders.remove(key);
    }

    /**
     * Converts a given string to {@link java.net.URL} object.
     * 
     * @param strUrl - string representation of this url
     * @return {@link java.net.URL} representation of this string
     * 
     * @throws RestClientException if the url is malformed.
     */
    public URL toURL(String strUrl) throws RestClientException {
        try {
            return new URL(strUrl);
        } catch (MalformedURLException ex) {
            // Every URL problem surfaces as RestClientException, with the rejected string in the
            // message.
            throw new RestClientException("Invalid URL passed : " + strUrl, ex);
        }
    }

    /**
     * Performs a GET call on the URL for this REST client.
     * 
     * @param strUrl on which GET should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     * @see RestClient#get(URL)
     */
    public RestResponse get(String strUrl) throws RestClientException {
        return get(toURL(strUrl));
    }

    /**
     * Performs a GET call on the URL for this REST client.
     * 
     * @param restUrl on which GET should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    public RestResponse get(URL restUrl) throws RestClientException {
        // GET and DELETE never pass a body.
        return execute(HttpMethod.GET, restUrl, null);
    }

    /**
     * Performs a POST call on the URL for this REST client. 
     * 
     * @param strUrl on which POST should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     * @see RestClient#post(URL)
     */
    public RestResponse post(String strUrl) throws RestClientException {
        return post(toURL(strUrl));
    }

    /**
     * Performs a POST call on the URL for this REST client. 
     * 
     * @param restUrl on which POST should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    public RestResponse post(URL restUrl) throws RestClientException {
        // A null body means addRequestBody writes nothing.
        return post(restUrl, null);
    }

    /**
     * Performs a POST call on the URL for this REST client. 
     * 
     * @param strUrl on which POST should be performed
     * @param requestBody to be added to the REST call
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     * @see RestClient#post(URL, Object)
     */
    public RestResponse post(String strUrl, Object requestBody) throws RestClientException {
        return post(toURL(strUrl), requestBody);
    }

    /**
     * Performs a POST call on the URL for this REST client. 
     * 
     * @param restUrl on which POST should be performed
     * @param requestBody to be added to the REST call
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    public RestResponse post(URL restUrl, Object requestBody) throws RestClientException {
        return execute(HttpMethod.POST, restUrl, requestBody);
    }

    /**
     * Performs a PUT call on the URL for this REST client. 
     * 
     * @param strUrl on which PUT should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     * @see RestClient#put(URL)
     */
    public RestResponse put(String strUrl) throws RestClientException {
        return put(toURL(strUrl));
    }

    /**
     * Performs a PUT call on the URL for this REST client. 
     * 
     * @param restUrl on which PUT should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    public RestResponse put(URL restUrl) throws RestClientException {
        return put(restUrl, null);
    }

    /**
     * Performs a PUT call on the URL for this REST client. 
     * 
     * @param strUrl on which PUT should be performed
     * @param requestBody to be added to the REST call
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     * @see RestClient#put(URL, Object)
     */
    public RestResponse put(String strUrl, Object requestBody) throws RestClientException {
        return put(toURL(strUrl), requestBody);
    }

    /**
     * Performs a PUT call on the URL for this REST client. 
     * 
     * @param restUrl on which PUT should be performed
     * @param requestBody to be added to the REST call
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    public RestResponse put(URL restUrl, Object requestBody) throws RestClientException {
        return execute(HttpMethod.PUT, restUrl, requestBody);
    }

    /**
     * Performs a DELETE call on the URL for this REST client. 
     * 
     * @param strUrl on which DELETE should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     * @see RestClient#delete(URL)
     */
    public RestResponse delete(String strUrl) throws RestClientException {
        return delete(toURL(strUrl));
    }

    /**
     * Performs a DELETE call on the URL for this REST client. 
     * 
     * @param restUrl on which DELETE should be performed
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    public RestResponse delete(URL restUrl) throws RestClientException {
        return execute(HttpMethod.DELETE, restUrl, null);
    }

    /**
     * Opens a {@link HttpURLConnection} for this REST url.
     * 
     * @param httpMethod is the type of the REST call
     * @param url is the base url for REST call
     * 
     * @return connection object used to perform the REST call
     * 
     * @throws IOException if any I/O error occurs while creating the connection object.
     */
    protected HttpURLConnection openConnection(HttpMethod httpMethod, URL url) throws IOException {
        // Subclasses can override this to supply their own connection; httpMethod is handed over
        // for that purpose.
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Executes a REST call given its parameters. Above high level methods are mapped
     * to this method to execute the REST call.
     * 
     * @param httpMethod Type of REST call
     * @param restUrl Base URL of the REST call
     * @param requestBody Object representing REST body to added, if any
     * @return {@link RestResponse} object representing the response of this REST client
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     * 
     * @see RestClient#get(URL)
     * @see RestClient#post(URL)
     * @see RestClient#put(URL)
     * @see RestClient#delete(URL)
     */
    private RestResponse execute(HttpMethod httpMethod, URL restUrl, Object requestBody) throws RestClientException {
        // The response is created before any I/O so it can be attached to every exception below,
        // even when no status was received.
        RestResponse restResponse = new RestResponse(restUrl);

        HttpURLConnection connection = null;

        LOG.debug("Going to execute REST {} call : {}", httpMethod, restUrl);

        try {
            restResponse.setAcceptContentType(clientConfig.getAcceptContentType());

            // Config-level headers are set inside getConnection. Request headers are set
            // afterwards with setRequestProperty, so a request header replaces a default header of
            // the same name.
            connection = this.getConnection(httpMethod, restUrl);

            LOG.trace("Created a new http connection.");

            populateHeaders(connection, requestHeaders);

            LOG.trace("Added request headers : {}", requestHeaders.size());

            // The body must be written before getResponseCode, which sends the request. After that
            // the connection accepts no more headers or output.
            addRequestBody(connection, requestBody);

            int responseCode = connection.getResponseCode();

            LOG.debug("Got {} response from REST {} call : {}", responseCode, httpMethod, restUrl);

            restResponse.setResponseCode(responseCode);
            // The status is also stored as a response header named StatusCode.
            restResponse.addResponseHeader(RestClientConstant.STATUS_CODE, String.valueOf(responseCode));

            Map<String, List<String>> rHeaders = connection.getHeaderFields();

            if (rHeaders != null && !rHeaders.isEmpty()) {
                restResponse.addResponseHeaders(rHeaders);
            }

            // The Content-Type is parsed before the body is read, because the charset found there
            // decides how the body is decoded.
            populateRestResponseFromHttpResponse(restResponse, connection);

            LOG.trace("Got {} response headers in response", restResponse.getResponseHeaders().size());

            boolean raiseExceptionOnErrorResponse = clientConfig.isRaiseExceptionOnErrorResponse();

            Response.Status.Family statusFamily = RestClientUtil.getFamily(responseCode);

            switch (statusFamily) {
            case SUCCESSFUL:

                // Only the success family reads getInputStream. The other branches read
                // getErrorStream, which can be null, giving a null entity.
                String successRespStr = readStreamAsString(connection.getInputStream(), restResponse.getResponseEncoding());

                restResponse.setResponseEntity(successRespStr);

                LOG.trace("Retrieved success response body of length : {}", successRespStr == null ? null : successRespStr.length());

                break;

            case CLIENT_ERROR:
            case SERVER_ERROR:

                String errorRespStr = readStreamAsString(connection.getErrorStream(), restResponse.getResponseEncoding());

                restResponse.setResponseEntity(errorRespStr);

                LOG.trace("Retrieved error response body of length : {}", errorRespStr == null ? null : errorRespStr.length());

                // With raising disabled, error responses return normally and callers must check
                // the response code themselves.
                if (raiseExceptionOnErrorResponse) {
                    RestClientException ex = new RestClientException("Error response returned : " + responseCode + ", URL : " + httpMethod + " " + restUrl);
                    ex.setRestResponse(restResponse);
                    throw ex;
                }

                break;

            default:

                String otherRespStr = readStreamAsString(connection.getErrorStream(), restResponse.getResponseEncoding());

                restResponse.setResponseEntity(otherRespStr);

                LOG.trace("Retrieved unknown error response body of length : {}", otherRespStr == null ? null : otherRespStr.length());

                if (raiseExceptionOnErrorResponse) {
                    RestClientException rEx = new RestClientException("Unsupported response code returned : " + responseCode + ", URL : "
                            + httpMethod + " " + restUrl);
                    rEx.setRestResponse(restResponse);
                    throw rEx;
                }

                break;
            }
        } catch (IOException ioEx) {
            // Connect, timeout and read failures are wrapped, with the partly filled response
            // attached.
            RestClientException rEx = new RestClientException("Exception while executing " + httpMethod + " REST call to URL : " + restUrl,
                    ioEx);
            rEx.setRestResponse(restResponse);
            throw rEx;
        } catch (RestClientException rEx) {
            // Exceptions from the switch already carry the response; those from getConnection or
            // addRequestBody do not, so it is attached here.
            if (rEx.getRestResponse() == null) {
                rEx.setRestResponse(restResponse);
            }
            throw rEx;
        }
        return restResponse;
    }

    /**
     * Configures an {@link HttpURLConnection} for this REST client.
     * 
     * @param httpMethod Type of REST call
     * @param connUrl Base URL of the REST call
     * @return configured {@link HttpURLConnection}
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    private HttpURLConnection getConnection(HttpMethod httpMethod, URL connUrl) throws RestClientException {
        HttpURLConnection connection = null;

        try {
            connection = openConnection(httpMethod, connUrl);

            // SSL setup takes effect only for https connections and runs before the method and
            // headers are set.
            if (clientConfig.isUseSSLAuthentication()) {
                ensureSSLContext(connection);
            }

            connection.setRequestMethod(httpMethod.name());
            // Output is enabled for every method; a body is written only when one is given.
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // Non-positive timeouts are skipped, not passed to the connection.
            int readTimeout = clientConfig.getReadTimeout();
            if (readTimeout > 0) {
                connection.setReadTimeout(readTimeout);
            }

            int connectTimeout = clientConfig.getConnectTimeout();
            if (connectTimeout > 0) {
                connection.setConnectTimeout(connectTimeout);
            }

            // Set on this connection alone, so other clients keep their own setting.
            connection.setInstanceFollowRedirects(clientConfig.isFollowRedirects());

            ContentType contentType = clientConfig.getRequestContentType();
            if (contentType != null) {
                connection.setRequestProperty(RestClientConstant.CONTENT_TYPE, contentType.getValue());
            }

            ContentType acceptType = clientConfig.getAcceptContentType();
            if (acceptType != null) {
                connection.setRequestProperty(RestClientConstant.ACCEPT, acceptType.getValue());
            }

            String acceptCharset = clientConfig.getAcceptCharset();
            if (acceptCharset != null) {
                connection.setRequestProperty(RestClientConstant.ACCEPT_CHARSET, acceptCharset);
            }

            // Set after Content-Type, Accept and Accept-Charset, so a default header with one of
            // those names replaces the value taken from the config.
            populateHeaders(connection, clientConfig.getDefaultHeaders());

            return connection;
        } catch (IOException ioEx) {
            throw new RestClientException("Exception while creating connection for URL : " + connUrl, ioEx);
        }
    }

    /**
     * Adds request body to the given connection, based on type of the request body object passed to this REST client. 
     * 
     * @param connection is the connection to which the request body should be added
     * @param requestBody is the object representing request body to be added to the connection
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    private void addRequestBody(HttpURLConnection connection, Object requestBody) throws RestClientException {
        if (requestBody == null) {
            return;
        }

        // A body without a request Content-Type is rejected rather than sent untyped.
        ContentType contentType = clientConfig.getRequestContentType();
        if (contentType == null) {
            throw new RestClientException("Content-Type must be provided when posting requestBody");
        }

        try {
            switch (contentType) {
            case APPLICATION_JSON:
                // A fresh Gson with no registered adapters is used each time. A String body is
                // written as a quoted JSON string, e.g. abc becomes "abc" with the quotes.
                addRequestBody(connection, new Gson().toJson(requestBody));
                break;

            case TEXT_HTML:
            case TEXT_PLAIN:
                // Text types accept only String bodies; any other object is refused.
                if (String.class.isAssignableFrom(requestBody.getClass())) {
                    addRequestBody(connection, String.class.cast(requestBody));
                } else {
                    throw new RestClientException("Content type " + contentType + " not supported for request body of type : "
                            + requestBody.getClass());
                }

                break;

            default:
                throw new RestClientException("Unknown Content Type found : " + contentType);
            }
        } catch (RestClientException rEx) {
            // Own exceptions pass through unwrapped. Gson and I/O failures are wrapped with the
            // URL.
            throw rEx;
        } catch (Exception ex) {
            throw new RestClientException("Exception while adding requestBody to the REST call : " + connection.getURL(), ex);
        }
    }

    /**
     * Adds request body to the given connection. 
     * 
     * @param connection is the connection to which the request body should be added
     * @param data is the string to be added to the connection
     * 
     * @throws UnsupportedEncodingException if the given encoding is not supported
     * @throws IOException if any error occurs while writing to the output stream
     */
    private void addRequestBody(HttpURLConnection connection, String data) throws UnsupportedEncodingException, IOException {
        // Always UTF-8, whatever the configured accept charset. Content-Length counts bytes, not
        // characters: "é" is 1 character but 2 bytes.
        byte[] dataToWrite = data.getBytes(RestClientConstant.UTF_8);

        int contentLength = dataToWrite.length;
        // An empty string sends neither a body nor a Content-Length header.
        if (contentLength > 0) {
            connection.addRequestProperty(RestClientConstant.CONTENT_LENGTH, String.valueOf(contentLength));
            connection.getOutputStream().write(dataToWrite);
            LOG.trace("Added request body to the http connection.");
        }
    }

    /**
     * Reads from the input stream of this input stream, and returns the response body as a string.
     * 
     * @param stream of the connection object
     * @param encoding of this data
     * @return response body data as string
     * 
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    private String readStreamAsString(InputStream stream, String encoding) throws RestClientException {
        // A null stream, as getErrorStream can return, yields a null body.
        if (stream == null) {
            return null;
        }

        String responseString = null;

        BufferedReader reader = null;

        try {
            // With a known charset the body is read line by line. Every line, the last included,
            // gets the platform separator: "a\nb" becomes "a" + sep + "b" + sep.
            if (encoding != null) {
                try {
                    StringBuilder sb = new StringBuilder();

                    reader = new BufferedReader(new InputStreamReader(stream, encoding));

                    String line;
                    boolean hasData = false;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append(RestClientConstant.NEW_LINE);
                        hasData = true;
                    }

                    // An empty body yields null, not "".
                    if (hasData) {
                        responseString = sb.toString();
                    }
                } finally {
                    if (reader != null) reader.close();
                }
            } else {
                // With no charset, the raw bytes are decoded as UTF-8 and line endings are kept
                // exactly.
                BufferedInputStream bis = null;

                try {
                    // Bytes are collected first so multi-byte characters are not split across reads.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                    bis = new BufferedInputStream(stream);

                    // The 4096-byte buffer is only the read chunk size; it does not limit body
                    // length.
                    byte[] byteContents = new byte[4096];
                    int bytesRead;
                    boolean hasData = false;

                    while ((bytesRead = bis.read(byteContents)) != -1) {
                        bytes.write(byteContents, 0, bytesRead);
                        hasData = true;
                    }

                    // An empty body yields null here as well.
                    if (hasData) {
                        responseString = new String(bytes.toByteArray(), RestClientConstant.UTF_8);
                    }
                } finally {
                    if (bis != null) bis.close();
                }
            }
            return responseString;
        } catch (IOException ioEx) {
            // An unknown charset name raises UnsupportedEncodingException, an IOException, so it
            // is reported here with that name.
            throw new RestClientException("Exception while reading responseBody for encoding : " + encoding, ioEx);
        }
    }

    /**
     * Populates some of the elements of REST response, based on the contents of the connection.
     * 
     * @param restResponse is the rest response of this REST client
     * @param connection is the http connection object used to perform the REST call.
     */
    private void populateRestResponseFromHttpResponse(RestResponse restResponse, HttpURLConnection connection) {
        String contentType = connection.getHeaderField(RestClientConstant.CONTENT_TYPE);
        if (contentType == null) {
            return;
        }

        // Example: "application/json; charset=UTF-8" loses its spaces and splits into
        // "application/json" and "charset=UTF-8".
        String[] params = contentType.replace(RestClientConstant.SPACE, RestClientConstant.EMPTY).split(RestClientConstant.SEMICOLON);
        if (params.length >= 1) {
            restResponse.setResponseContentType(params[0]);
            LOG.debug("Response Content-Type found as : {}", restResponse.getResponseContentType());
        }

        for (String param : params) {
            // Case-sensitive: "Charset=UTF-8" is not matched, so no encoding is set from it.
            if (param.startsWith(RestClientConstant.CHARSET)) {
                // The prefix guarantees an '=', so index 1 exists. The limit of 2 keeps any
                // further '=' inside the value, and a bare "charset=" gives an empty value that is
                // skipped.
                String encoding = param.split(RestClientConstant.EQUALS, 2)[1];
                if (encoding != null && encoding.length() > 0) {
                    restResponse.setResponseEncoding(encoding);
                    LOG.trace("Response Encoding found as : {}", encoding);
                }
                // Only the first charset parameter is used.
                return;
            }
        }
    }

    /**
     * Supplies a SSL context to the http conneciton.
     * 
     * @param connection for which SSL context needs to be set
     * @throws RestClientException, in case of any error while executing the REST call, check the exception cause(s)
     */
    private void ensureSSLContext(HttpURLConnection connection) throws RestClientException {
        try {
            // Check that SSL basic authentication can be set up on this URL connection.
            if (!(connection instanceof HttpsURLConnection)) {
                // The call still proceeds, but without the Authorization header.
                LOG.warn("When using SSL Basic Authentication URL must be https URL : {}\nIgnoring setting up the SSL Basic Authentication", connection.getURL());
                return;
            }

            // Load basic authentication values from the configuration.
            String username = clientConfig.getUserId();
            String password = clientConfig.getPassword();
            // A null user id or password is concatenated as the text null. Example: u and p give
            // "u:p", encoded to "Basic dTpw".
            String userCredentials = username + RestClientConstant.COLON + password;
            String basicAuth = RestClientConstant.BASIC
                    + new String(Base64.getEncoder().encode(userCredentials.getBytes(RestClientConstant.UTF_8)));

            // Set up the SSL basic authentication header, the authorization token will be used from here onwards.
            connection.setRequestProperty(RestClientConstant.AUTHORIZATION, basicAuth);

            HttpsURLConnection secureConnection = (HttpsURLConnection) connection;

            // A new context is built for every connection.
            SSLContext sslContext = SSLContext.getInstance(RestClientConstant.SSL);

            // Default trust managers validate the server certificate chain.
            sslContext.init(null, null, new SecureRandom());

            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            if (sslSocketFactory != null) {
                secureConnection.setSSLSocketFactory(sslSocketFactory);
            }
        } catch (Exception ex) {
            // Any setup failure, such as an unavailable protocol, is wrapped here.
            throw new RestClientException("Exception while setting up SSL Context", ex);
        }
    }

    /**
     * Adds headers to a given connection.
     * 
     * @param connection is the connection to which headers needs to be added
     * @param headers is the collection of header key/value pairs
     */
    private void populateHeaders(HttpURLConnection connection, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // setRequestProperty replaces an existing value with the same name rather than adding
            // a second one.
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * This enum holds the HTTP Method which this REST Client should use to communicate with the REST server.
     */
    public enum HttpMethod {
        /**
         * The names are passed as-is to setRequestMethod, so they must stay valid HTTP method
         * names.
         */
        GET, POST, PUT, DELETE;
    }
}
