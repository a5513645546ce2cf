package com.miroro.platform.services.scm.framework.rest;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Class that encapsulates a REST response .
 * 
 * A REST response will have a set of headers, response code, content type, content encoding, 
 * an object that represents the actual REST response and some other REST API related parameters
 * 
 */
public class RestResponse {

	/**
	 * Stays -1 until setResponseCode is called, so -1 means no HTTP status has been recorded yet.
	 */
	private URL restURL;
	private Map<String, List<String>> responseHeaders = new HashMap<>();
	private int responseCode = -1;
	private String responseContentType;
	private String responseEncoding;
	private ContentType acceptContentType;
	private Object responseEntity = null;

	/**
	 * Constructor for RestResponse.
	 */
	public RestResponse() {
	}

	/**
	 * Constructor for RestResponse.
	 * @param restURL URL
	 */
	public RestResponse(URL restURL) {
		this.restURL = restURL;
	}
	
	/**
	 * Method to return all the Response headers.
	 * 
	 * @return Map
	 */
	public Map<String, List<String>> getResponseHeaders() {
		
		// Read-only view of the live map, so later additions show through it; the value lists are
		// the stored lists themselves.
		return Collections.unmodifiableMap(responseHeaders);
	}
	
	/**
	 * Method to return Response headers for the key.
	 * 
	 * @param key String
	 * @return List  of String 
	 */
	public List<String> getResponseHeader(String key) {
		
		List<String> hValues = responseHeaders.get(key);
		// Lookup is exact-match on the key as stored, since the map is a plain HashMap; an absent
		// key gives null, not an empty list.
		return hValues == null ? null : Collections.unmodifiableList(hValues);
	}
	
	/**
	 * Method to return only the first value for Response headers.
	 * 
	 * @return Map
	 */
	public Map<String, String> getResponseHeadersFirstValue() {
		Map<String, String> headers = new HashMap<>();
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			List<String> values = header.getValue();
			// A header whose list is null or empty is still listed, mapped to null.
			String value = values != null && !values.isEmpty() ? values.get(0) : null;
			headers.put(header.getKey(), value);
		}
		return Collections.unmodifiableMap(headers);
	}

	/**
	 * Method to return only the first value for Response headers.
	 * 
	 * @param key String
	 * @return String
	 */
	public String getResponseHeaderFirstValue(String key) {
		List<String> values = responseHeaders.get(key);
		return values != null && !values.isEmpty() ? values.get(0) : null;
	}

	/**
	 * Method to return URL of the REST response .
	 * 
	 * @return URL
	 */
	public URL getRestURL() {
		
		return restURL;
	}

	/**
	 * Method to return the HTTP Response code for this REST request.
	 * 
	 * @return int
	 */
	public int getResponseCode() {
		
		return responseCode;
	}
	
	/**
	 * Method to return true if the request has succeeded.
	 * 
	 * @return boolean
	 */
	public boolean isSuccess() {
		
		// All three status checks go by the family of responseCode alone; the entity plays no
		// part.
		return Response.Status.Family.SUCCESSFUL.equals(RestClientUtil.getFamily(responseCode));
	}
	
	/**
	 * Method to return true if the request has failed because
	 * of an erroneous client request.
	 * 
	 * @return boolean
	 */
	public boolean isClientError() {
		
		return Response.Status.Family.CLIENT_ERROR.equals(RestClientUtil.getFamily(responseCode));
	}
	
	/**
	 * Method to return true if the request has failed because
	 * of server-side issues.
	 * 
	 * @return boolean
	 */
	public boolean isServerError() {
		
		return Response.Status.Family.SERVER_ERROR.equals(RestClientUtil.getFamily(responseCode));
	}
	
	/**
	 * Method to return true if the REST response had data for this REST request.
	 * 
	 * @return boolean
	 */
	public boolean hasResponseData() {
		
		return responseEntity != null;
	}

	/**
	 * Method to get response Content-Type from the REST response .
	 * 
	 * @return String
	 */
	public String getResponseContentType() {
		
		return responseContentType;
	}

	/**
	 * Method to get response encoding.
	 * 
	 * @return String
	 */
	public String getResponseEncoding() {
		
		return responseEncoding;
	}

	/**
	 * Method to get the Accept ContentType of the request.
	 * 
	 * @return ContentType
	 */
	public ContentType getAcceptContentType() {
		return acceptContentType;
	}

	/**
	 * Method to get the REST response data for this REST request.
	 * 
	 * @return Object
	 */
	public Object getResponseEntity() {
		
		return responseEntity;
	}
	
	/**
	 * @return String
	 * @throws RestClientException Exception
	 */
	public String getResponseString() throws RestClientException {
		
		return getResponseEntity(String.class);
	}
	
	/**
	 * @param <T> T
	 * @param responseClass Class<T>
	 * @return T
	 * @throws RestClientException Exception
	 */
	public <T> T getResponseEntity(Class<T> responseClass) throws RestClientException {
		
		return this.<T> getResponseEntity(responseClass, null, null);
	}
	
	/**
	 * @param <T> T
	 * @param responseType Type
	 * @return T
	 * @throws RestClientException Exception
	 */
	public <T> T getResponseEntity(Type responseType) throws RestClientException {
		
		return this.<T> getResponseEntity(null, responseType, null);
	}
	
	/**
	 * @param <T> T
	 * @param responseClass Class<T>
	 * @param contentType ContentType
	 * @return T
	 * @throws RestClientException Exception
	 */
	public <T> T getResponseEntity(Class<T> responseClass, ContentType contentType) throws RestClientException {
		
		return this.<T> getResponseEntity(responseClass, null, contentType);
	}
	
	/**
	 * @param <T> T
	 * @param responseType Type
	 * @param contentType ContentType
	 * @return T
	 * @throws RestClientException Exception
	 */
	public <T> T getResponseEntity(Type responseType, ContentType contentType) throws RestClientException {
		
		return this.<T> getResponseEntity(null, responseType, contentType);
	}
	
	/**
	 * Converts the response entity to the requested class or type.
	 * 
	 * @param <T> T
	 * @param responseClass Class<T>
	 * @param responseType Type
	 * @param contentType ContentType
	 * @return T
	 * @throws RestClientException Exception
	 */
	@SuppressWarnings("unchecked")
	private <T> T getResponseEntity(Class<T> responseClass, Type responseType, ContentType contentType) throws RestClientException {

		// get / ensure content type
		contentType = ensureContentType(contentType);

		// The content type is resolved before this check, so it is resolved even when null is
		// returned for a missing entity or for no target class and type.
		if (responseEntity == null || (responseClass == null && responseType == null)) {
			return null;
		}

		// The entity must be a String; this cast sits outside the try, so another entity type
		// fails here without being wrapped in RestClientException.
		String responseStr = (String) responseEntity;

		try {
			// if the return type is a String, we don't have any choice but to
			// return the raw string..., regardless of content type.
			if (responseClass != null && String.class.isAssignableFrom(responseClass)) {
				return responseClass.cast(responseEntity);
			}

			// ensureContentType never returns null, so the switch always has a value.
			switch (contentType) {
			case APPLICATION_JSON:
				if (responseClass != null) {
					// A fresh Gson is built on each call, with a custom deserializer for Date
					// fields.
					return new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create()
							.fromJson(responseStr, responseClass);
				} else {
					return new GsonBuilder().registerTypeAdapter(Date.class, new JsonDateDeserializer()).create()
							.fromJson(responseStr, responseType);
				}
			case TEXT_PLAIN:
			case TEXT_HTML:
				if (responseClass != null) {
					// Plain and HTML text needs a target with a public constructor taking one
					// String, e.g. BigDecimal from "12.50".
					return responseClass.getConstructor(String.class).newInstance(responseEntity);
				} else {
					// A generic Type has no constructor to call, so text can only become a Class
					// target.
					throw new RestClientException(
							"Unsupported ContentType : " + contentType + " for Type : " + responseType);
				}
			default:
				throw new RestClientException("Unsupported ContentType : " + contentType);
			}
		} catch (RestClientException rEx) {
			// Rethrown as is so this method's own exceptions are not wrapped a second time.
			throw rEx;
		} catch (Exception ex) {
			// Gson, reflection and constructor failures all end up here, tagged with the class,
			// type and content type that were tried.
			throw new RestClientException("Exception while converting responseEntity to class : " + responseClass
					+ ", type : " + responseType + ", contentType : " + contentType, ex);
		}
	}
	
	/**
	 * Method to accumulate response headers.
	 * 
	 * @param key String
	 * @param value String
	 */
	void addResponseHeader(String key, String value) {
		
		// Repeated keys accumulate; values keep their arrival order and duplicates are kept.
		List<String> hValues = responseHeaders.get(key);
		if (hValues == null) {
			hValues = new ArrayList<>(1);
			responseHeaders.put(key, hValues);
		}
		hValues.add(value);
	}
	
	/**
	 * Method to add response headers.
	 * 
	 * @param headers Map
	 */
	void addResponseHeaders(Map<String, List<String>> headers) {
		
		// Unlike addResponseHeader, this replaces the whole list for an existing key and stores
		// the caller's list objects.
		responseHeaders.putAll(headers);
	}
	
	/**
	 * Method to set the response code for this REST request.
	 * 
	 * @param responseCode int
	 */
	void setResponseCode(int responseCode) {
		
		this.responseCode = responseCode;
	}

	/**
	 * Method to set the encoding.
	 * 
	 * @param responseEncoding String
	 */
	void setResponseEncoding(String responseEncoding) {
		
		this.responseEncoding = responseEncoding;
	}
	
	/**
	 * Method to set the response ContentType.
	 * 
	 * @param responseContentType String
	 */
	void setResponseContentType(String responseContentType) {
		
		this.responseContentType = responseContentType;
	}

	/**
	 * Method to set the Accept ContentType.
	 * 
	 * @param acceptContentType ContentType
	 */
	void setAcceptContentType(ContentType acceptContentType) {
		
		this.acceptContentType = acceptContentType;
	}

	/**
	 * Method to set the REST response obtained for this REST request.
	 * 
	 * @param responseEntity Object
	 */
	void setResponseEntity(Object responseEntity) {
		
		this.responseEntity = responseEntity;
	}

	/**
	 * Order of choice: the caller's argument, then the response Content-Type if toContentType
	 * recognises it, then the Accept type, then JSON. With no argument and no recognised header,
	 * an Accept of TEXT_PLAIN wins.
	 */
	private ContentType ensureContentType(ContentType inContentType) {
		if (inContentType != null) {
			return inContentType;
		}

		if (responseContentType != null) {
			ContentType contentType = ContentType.toContentType(responseContentType);
			if (contentType != null) {
				return contentType;
			}
		}

		if (acceptContentType != null) {
			return acceptContentType;
		}

		return ContentType.APPLICATION_JSON;
	}
}
