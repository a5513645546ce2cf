package com.miroro.platform.scm.client.util;

/**
 * Constants used in the client.
 */
public interface ClientConstants {

    public static final String PROP_FILE_EXTENSION = ".properties";

    /**
     * FileUtils.isOnWindows matches this as a substring of the lower-cased os.name, so it must
     * stay lower case.
     */
    public static final String WIN = "win";

    /** The suffix used to indicate consumer properties. */
    public static final String CLIENT_SUFFIX = "-client";

    /** The property file generated after all realizations and overlays are applied. */
    public static final String FINAL_SUFFIX = "-final";

    /** The suffix used to indicate runtime provider properties. */
    public static final String PROVIDER_SUFFIX = "-provider";

    public static final String CCM_CONFIGS = "ccmconfigs";

    public static final String ENV_PROD = "prod";

    public static final String ENV_LOCAL = "local";

    public static final String SCM_RUNTIME_CONFIG = "scm-runtime";
}
