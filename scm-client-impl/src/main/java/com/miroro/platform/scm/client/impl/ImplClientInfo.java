/*
 * Supplies ClientInfo with the classpath location of this module's pom.properties resource.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.ClientInfo;

public class ImplClientInfo extends ClientInfo {

	private String POM_LOCATION = "META-INF/maven/com.miroro.platform.services.scm/scm-client-impl/pom.properties";

	protected String getPomLocation() {
		return POM_LOCATION;
	}

}
