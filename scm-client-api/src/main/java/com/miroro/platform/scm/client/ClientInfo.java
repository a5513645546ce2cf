/*
 * Loads a classpath properties resource, at a path each subclass supplies, on the first getInfo
 * call and answers later lookups from that cached Properties.
 */
package com.miroro.platform.scm.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class ClientInfo {
	protected Properties properties = null;
	
	abstract protected String getPomLocation();
	
	public String getInfo(String propertyName) {
		if (properties != null) {
			return properties.getProperty(propertyName);
		}
		final InputStream inStream = getClass().getClassLoader().getResourceAsStream(getPomLocation());
		// Cached before loading, so a missing or unreadable resource leaves it empty for good and
		// lookups return null.
		properties = new Properties();
		try {
			if (inStream != null) {
				properties.load(inStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		return properties.getProperty(propertyName);
	}
}
