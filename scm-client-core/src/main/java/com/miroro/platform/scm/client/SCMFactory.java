/*
 * Builds one SCM when the class loads, wrapping the shared ConfigurationManager, and getSCM
 * returns that same instance on every call.
 */
package com.miroro.platform.scm.client;

import com.miroro.platform.scm.client.api.SCM;

public class SCMFactory {

    private static SCM INSTANCE = createSCM();

    private SCMFactory() {
    }

    private static SCM createSCM() {
        return new SCMImpl(ConfigurationManagerFactory.getConfigurationManager());
    }

    public static SCM getSCM() {
        return INSTANCE;
    }

}
