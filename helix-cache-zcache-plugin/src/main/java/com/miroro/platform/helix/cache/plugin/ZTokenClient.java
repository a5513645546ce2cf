/*
 * Fetches a plain-text value by HTTP GET through a single shared Jersey client. The instance and
 * the client are both created on the first getInstance call.
 */
package com.miroro.platform.helix.cache.plugin;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.uri.UriComponent;

import java.net.MalformedURLException;
import java.net.URL;

import javax.ws.rs.core.MediaType;

final class ZTokenClient {

	
	private static ZTokenClient instance = null;
	private static Client client = null;
	
	private ZTokenClient() {

		client = Client.create(new DefaultClientConfig());
	}
	
	public static ZTokenClient getInstance(){
		
		if( null == instance ){
			instance = new ZTokenClient();
		}
		
		return instance;
		
	}

	public String getToken(String... uri) throws MalformedURLException{
		
		ClientResponse response = null;
		URL url = new URL(uri[0]);
		String endpoint = url.getProtocol() + "://" + url.getHost() + ":" + (url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
		WebResource service = client.resource(String.format("%s/%s/%s", endpoint,uri[1],UriComponent.encode(uri[2], UriComponent.Type.PATH_SEGMENT)));

		response = service.accept(MediaType.TEXT_PLAIN).get(ClientResponse.class);
		if (response.getStatus() != 200) {
			throw new MalformedURLException(String.format("%s answered %d", uri[1], response.getStatus()));
		}
		
		return response.getEntity(String.class);
		
	}
	
}
