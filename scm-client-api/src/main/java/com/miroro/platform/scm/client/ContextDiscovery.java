package com.miroro.platform.scm.client;

import java.util.Map;

/**
 * Read-only view of where the client runs. Every String getter may return null, each independently
 * of the others, so callers must check each value before use. The node value is kept after
 * failover, so it can differ from the node actually serving.
 */
public interface ContextDiscovery {
	
	/** Get the Environment the client runs in.
	 * @return The Environment the client runs in from the java system property: ENV or null
	 */
	public String getEnvironment();
	
	/** Get the cloud environment the client runs in.
	 * @return The cloud the client runs in from the java system property: CLOUDENV or null
	 */
	public String getCloudEnvironment();
		
	/** Get the DC (DataCenter) the client runs in.
	 * @return The DC the client runs in from the java system property: DC or null
	 */
	public String getCloudDc();
	
	/** Get the cloud the client runs in.
	 * @return The cloud the client runs in from the java system property: CLOUD or null
	 */
	public String getCloud();
	
	/** Get the node the client runs on.
	 * @return The node the client runs on or null, NOT reset on failover.
	 */
	public String getNode();
	
	/** Get the CCM application name that client runs on.
	 * @return The application name client runs on from the Topology object or null
	 */
	public String getAppName();
	
	/** Get the CCM application name version that client runs on.
	 * @return The application name version client runs on from the Topology object or null
	 */
	public String getAppVersion();
	
	/** Get the IP address that client runs on.
	 * @return The IP address of the node this client runs on or null.
	 */
	public String getIpAddress();
	
	/** Get the client version(s).
	 * @return The version(s) for client.
	 */
	public Map<String, String> getClientVersions();

}
