package com.miroro.platform.scm.client;

/**
 * Describes a configuration known to the server; today only its name.
 */
public class ConfigurationInfo {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
