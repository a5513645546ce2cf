package com.miroro.platform.scm.client;

import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.scm.client.impl.SCMBase;

/**
 * This class is entry-point for consuming applications to use SCM-Client.
 */
public final class SCMImpl extends SCMBase {

    /**
     * Package-private, so code outside this package obtains instances through SCMFactory.
     */
    SCMImpl(ConfigurationManager configurationManager) {
        super(configurationManager);
    }

}
