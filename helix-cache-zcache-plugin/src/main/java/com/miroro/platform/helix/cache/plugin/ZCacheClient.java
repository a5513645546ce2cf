/*
 * Talks to a REST cache over HTTP. Values are Java-serialized, Base64-encoded and sent as
 * text/plain bodies to endpoint/cacheName/encodedKey. A pooled Apache connection manager backs a
 * Jersey client that adds basic auth to each request. Each of get, set and delete sends one
 * request and closes the response in finally. Errors are logged and turned into null or a plain
 * return, never thrown to the caller.
 */
package com.miroro.platform.helix.cache.plugin;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;
import com.miroro.platform.helix.cache.CacheException;
import com.miroro.platform.helix.cache.config.DistributedCacheConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZCacheClient {

	private static Logger logger=LoggerFactory.getLogger(ZCacheClient.class);
	
	private static final String UTF8 = "UTF-8";
	private DistributedCacheConfig config;
	protected MultiThreadedHttpConnectionManager connectionManager;
	protected Client	 			httpClient;
	protected ExecutorService 		executor;

	
	public ZCacheClient(DistributedCacheConfig config, String password) throws CacheException{
		
		this.config = config;
		this.executor = Executors.newFixedThreadPool(config.getMaxTotalConnections());
		
		try{
			
			// Round-trips a string through the serializer and deserializer. Any exception is
			// swallowed, so construction always continues.
			streamObjectIn(streamObjectOut("initialize"));
			
		}catch(Exception e){
		}
		
		this.connectionManager = new MultiThreadedHttpConnectionManager();

		// The per-host and total limits are set to the same value, so a single host can take the
		// whole pool.
		this.connectionManager.getParams().setDefaultMaxConnectionsPerHost(config.getMaxTotalConnections());
		this.connectionManager.getParams().setMaxTotalConnections(config.getMaxTotalConnections());
		this.connectionManager.getParams().setConnectionTimeout(config.getConnectionTimeout());
		this.connectionManager.getParams().setSoTimeout(config.getHttpConnectionTimeout());

		ClientConfig clientConfig = new DefaultApacheHttpClientConfig();
		// With preemptive authentication, credentials go out on the first request instead of after
		// a 401 challenge.
		clientConfig.getProperties().put("com.sun.jersey.impl.client.httpclient.preemptiveAuthentication", Boolean.TRUE);
		clientConfig.getProperties().put("http.socket.timeout", config.getOperationTimeoutMillis());
		clientConfig.getProperties().put("http.connection.timeout", config.getHttpConnectionTimeout());	        
		clientConfig.getProperties().put("http.connection-manager.timeout", config.getConnectionTimeout());

		this.httpClient = new ApacheHttpClient( 
				new ApacheHttpClientHandler(
						new HttpClient(this.connectionManager),
						clientConfig)
				); 

		this.httpClient.addFilter(new HTTPBasicAuthFilter(config.getAuthName(), password));
	}
	
	/**
	 * Stops the pooled connections and then releases the Jersey client. No request should run
	 * after this call.
	 */
	public void shutdown(){
		logger.info("Shutting down ZCacheClient...");
		connectionManager.shutdown();
		this.httpClient.destroy();
	}
	
	public Object get(String key) {

		ClientResponse response = null;
		try{
			WebResource webResource = this.httpClient.resource(
					String.format("%s/%s/%s", this.config.getEndPoint(), this.config.getName(), URLEncoder.encode(key, UTF8))
			
					);

			response = webResource.accept(MediaType.TEXT_PLAIN)
					.get(ClientResponse.class);

			switch(response.getStatus()){
			case 200 :
				return streamObjectIn(response.getEntity(String.class));
			case 204 :
				return null;
			case 404 : 
				return null;
			default : 
				logger.error(String.format("Unable to get object with key '%s' due to %d:%s." , key, response.getStatus(), getStatusText(response.getStatus())));
				return null;
			}

		}catch(Exception e){
			logger.error(String.format("Unable to get from cache '%s' due to %s", this.config.getName(), e.getMessage()),e);
		}finally{
			if(response != null){
				response.close();
			}
		}

		return null;
	}

	/**
	 * A blank key is rejected by throwing inside the try, which logs it and returns null. The ttl
	 * goes in the query, for example "?ttl=300". The value is returned for any HTTP status, so
	 * null means only that an exception occurred.
	 */
	public Object set(String key, Object value, int ttl) {

		ClientResponse response = null;
		try{
			if(null == key || key.trim().isEmpty()) throw new Exception("Null or Empty Key");
			
			String data = streamObjectOut(value);

			WebResource webResource = this.httpClient.resource(
					String.format("%s/%s/%s?ttl=%d", this.config.getEndPoint(), this.config.getName(), URLEncoder.encode(key, UTF8), ttl));

			response = webResource.type(MediaType.TEXT_PLAIN)
					.post(ClientResponse.class, data);

			switch(response.getStatus()){
			case 200 :			
			case 201 :
				response.getEntity(String.class);
				return value;
			default : 
				logger.error(String.format("%d: unable to put object with key '%s' due to %s." ,response.getStatus(), key, getStatusText(response.getStatus())));
				return value;
			}	
		}catch(Exception e){
			logger.error(String.format("Unable to put to cache '%s' due to %s", this.config.getName(), e.getMessage()),e);
		}
		finally{
			if(response != null){
				response.close();
			}
		}
		return null;
	}	


	/**
	 * Only a 200 counts as success. Every other status, and every exception, is just logged.
	 */
	public void delete(String key) {

		ClientResponse response = null;

		try{
			WebResource webResource = this.httpClient.resource(
					String.format("%s/%s/%s", this.config.getEndPoint(), this.config.getName(), URLEncoder.encode(key, UTF8))
					);

			response = webResource.type(MediaType.TEXT_PLAIN)
					.delete(ClientResponse.class);

			switch(response.getStatus()){
			case 200 :
				response.getEntity(String.class);
				return;
			default : 
				logger.error(String.format("%d: unable to put object with key '%s' due to %s." ,response.getStatus(), key, getStatusText(response.getStatus())));
				return ;
			}	
		}catch(Exception e){
			logger.error(String.format("Unable to put to cache '%s' due to %s", this.config.getName(), e.getMessage()),e);
		}
		finally{
			if(response != null){
				response.close();
			}
		}
	}


	/**
	 * Null maps to null. A value that is not Serializable fails the cast with an unchecked
	 * ClassCastException, which is not converted to CacheException.
	 */
	private String streamObjectOut(Object object) throws CacheException{

		if(null == object) return null;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(bout);
			out.writeObject((Serializable)object);

			return Base64.encodeBase64String(bout.toByteArray());
		} catch (IOException e) {
			throw new CacheException(String.format("Unable to serialize out object %s" , object.toString()));
		}
	}	


	/**
	 * The reverse of streamObjectOut. Malformed or truncated data throws, and the callers catch
	 * and log it.
	 */
	private Object streamObjectIn(String base64String) throws IOException, ClassNotFoundException{

		ByteArrayInputStream bin = new ByteArrayInputStream(Base64.decodeBase64(base64String));
		ObjectInputStream in = new ObjectInputStream(bin);
		return in.readObject();

	}

	/**
	 * Turns a status into a hint for log messages. Any status not listed gives "Unknown".
	 */
	private String getStatusText(int status){
		switch(status){
		case 401 :
			return "Unauthorized. Check your credentials";
		case 400 :
			return "Bad Request.  The endpoint is likely incorrect.";
		case 500 : 
			return "Internal Server error.  Contact zCache support.";
		case 404 :
			return "The cache entry was not found.";
		default : 
			return "Unknown";
		}
	}
}
