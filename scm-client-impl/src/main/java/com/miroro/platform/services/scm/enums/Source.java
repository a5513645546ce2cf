package com.miroro.platform.services.scm.enums;

/**
 * Enum to represent source of properties.
 */
public enum Source {
    /**
     * UNKNOWN comes first, so it has ordinal 0.
     */
    UNKNOWN,
    EHCACHE,
    DB,
    PROVIDER;
}
