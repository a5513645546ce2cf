package com.miroro.platform.services.scm.enums;

/**
 * Possible source of a configuration change.
 *
 */

public enum ChangeType {
    /**
     * Two values mark where a configuration change came from.
     */
    INTERNAL,
    EXTERNAL
}
