package com.miroro.platform.logging.client.heartbeat;

/**
 * Interface to generate heartbeats.
 */
@Deprecated
public interface Generator {
	/**
	 * Implementations report what they have counted since the previous call.
	 */
	@Deprecated
	public void generate();
}
