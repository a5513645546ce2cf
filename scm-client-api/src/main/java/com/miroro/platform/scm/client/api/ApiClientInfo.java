package com.miroro.platform.scm.client.api;

import com.miroro.platform.scm.client.ClientInfo;

public class ApiClientInfo extends ClientInfo {

	/*
	 * The location of the pom properties on the classpath
	 */
	private String POM_LOCATION = "META-INF/maven/com.miroro.platform.services.scm/scm-client-api/pom.properties";

	/**
	 * Returns this artifact's pom.properties path for ClientInfo to use.
	 */
	@Override
	protected String getPomLocation() {
		return POM_LOCATION;
	}

}
