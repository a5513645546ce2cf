package com.miroro.platform.services.scm.enums;

/**
 * Possible action types that can be triggered by client when a change is detected.
 *
 */
public enum ChangeAction {
    /**
     * ChangeGroup bundles these into sets. SCM_CLIENT uses only the first six.
     */
    INVALIDATE_CONFIG,
    INVALIDATE_CONFIG_CLIENT,
    INVALIDATE_CONFIG_SERVER,
    CLEAR_CONFIG_CACHE,
    CLEAR_CONFIG_CACHE_CLIENT,
    CLEAR_CONFIG_CACHE_SERVER,
    LOG_CONFIG,
    LOG_CONFIG_CLIENT,
    LOG_CONFIG_SERVER,
    REFRESH_CONFIG_UTIL,
    CLEAR_ECV_CACHE,
    CLEAR_API_KEYS_CACHE,
    REFRESH_ONEOPS_CALLS,
    PROVIDER_ACTION;
}
