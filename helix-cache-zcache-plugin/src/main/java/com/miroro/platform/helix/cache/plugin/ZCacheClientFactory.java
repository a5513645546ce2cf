/*
 * Hands out one ZCacheClient per cache name from a lazily created singleton. The first request for
 * a name builds the client, stores it in a HashMap and registers a JVM shutdown hook that closes
 * it at exit. Later requests for that name return the stored client and ignore the config and
 * password passed in.
 */
package com.miroro.platform.helix.cache.plugin;

import com.miroro.platform.helix.cache.CacheException;
import com.miroro.platform.helix.cache.config.DistributedCacheConfig;

import java.util.HashMap;
import java.util.Map;

final class ZCacheClientFactory {
	
  	protected Map<String, ZCacheClient> 	cacheClients = new HashMap<String, ZCacheClient>();
	private static ZCacheClientFactory 				instance;
	
	private ZCacheClientFactory(){
		
	}
	
	
	/**
	 * Replaces the whole map. Names it already contains are reused as-is, and no shutdown hook is
	 * added for them.
	 */
	public void setCacheClients( Map<String, ZCacheClient> cacheClients ){
		
		this.cacheClients = cacheClients;
		
	}
	
	public static ZCacheClientFactory getInstance(){
		
		if( null == instance ){
			
			instance = new ZCacheClientFactory();
		
		} return instance;
		
	}
	
	
	/**
	 * If client construction throws, nothing is stored or hooked for that name, so the next call
	 * tries again.
	 */
	public ZCacheClient getZCacheClient(DistributedCacheConfig config, String password) throws CacheException{
		
		
		 if( !cacheClients.containsKey(config.getName()) ) {
			 
			 ZCacheClient client = new ZCacheClient(config, password);			 
			 
			 cacheClients.put(config.getName(), client);
			 
			 Runtime.getRuntime().addShutdownHook(new ZCacheClientShutdownHook(client));
				
		 }
		 
		 return cacheClients.get(config.getName());
		
	}
	
	
	/**
	 * Runs once at JVM exit for one client, so each client created by the factory gets its own
	 * hook.
	 */
	private class ZCacheClientShutdownHook extends Thread {

		private ZCacheClient cacheClient;
		
		public ZCacheClientShutdownHook(ZCacheClient cacheClient) {
			this.cacheClient = cacheClient;
		}

		@Override
		public void run() {
			cacheClient.shutdown();
		}

	}
	
}
