package com.miroro.platform.helix.cache.plugin;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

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
		String endpoint = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
		WebResource service = client.resource(String.format("%s/%s/%s", endpoint,uri[1],uri[2]));

		response = service.accept(MediaType.TEXT_PLAIN).get(ClientResponse.class);
		
		return response.getEntity(String.class);
		
	}
	
}
