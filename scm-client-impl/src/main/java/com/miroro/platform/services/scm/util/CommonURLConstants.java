package com.miroro.platform.services.scm.util;

/**
 * Constants for URL building.
 */
public interface CommonURLConstants {

    /** The Delimiter to load the query parameters in the URL after URI. */
    String Q = "?";

    /** The Equals symbol for query parameters. */
    String EQ = "=";

    /** The Ampersand symbol for query parameters. */
    String AMP = "&";

    /** The service parameter. */
    String SERVICE = "service";

    /** The inherit parameter. */
    String INHERIT = "inherit";
    
    /** For Ignore Root. */
    String IGNORE_ROOT = "ignoreRoot";
    
    /** For includeAdminChanges. */
    String INCLUDE_ADMIN_CHANGES = "includeAdminChanges";
    
    /** For allowNoContent. */
    String ALLOW_NO_CONTENT = "allowNoContent";
    
    /** For changeGroup. */
    String CHANGE_GROUP = "changeGroup";
    
    /** For committed. */
    String COMMITTED = "committed";
    
    /** The batch key. */
    String BATCH = "com.miroro.platform.services.scm.batch";
}
