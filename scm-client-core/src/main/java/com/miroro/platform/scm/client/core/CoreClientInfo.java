/*
 * Points ClientInfo at the classpath location of this core module's Maven pom.properties file.
 */
package com.miroro.platform.scm.client.core;

import com.miroro.platform.scm.client.ClientInfo;

public class CoreClientInfo extends ClientInfo {

    private String POM_LOCATION = "META-INF/maven/com.miroro.platform.services.scm/scm-client-core/pom.properties";

    @Override
    protected String getPomLocation() {
        return POM_LOCATION;
    }
}
