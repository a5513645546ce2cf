/*
 * Names the request headers the client uses, each with a key and an optional default value. Only
 * the content type, accept and cache control headers carry a fixed default. The others have null
 * defaults and need a value supplied by the caller.
 */
package com.miroro.platform.services.scm.enums;

/**
 * Header(s) used by CCM client.
 */

public enum Header {
    WM_CONSUMER_IP("WM_CONSUMER.IP", null),
    WM_CONSUMER_NAME("WM_CONSUMER.NAME", null),
    WM_CONSUMER_ENV("WM_CONSUMER.ENV", null),
    WM_SVC_INTIMESTAMP("WM_SVC.INTIMESTAMP", null),
    WM_SVC_OUTTIMESTAMP("WM_SVC.OUTTIMESTAMP", null),
    WM_SEC_AUTH_TOKEN("WM_SEC.AUTH_TOKEN", null),
    CCM_CLIENT_VERSION("ccm.client.version", null),
    CONTENT_TYPE_JSON("Content-Type", "application/json"),
    ACCEPT_JSON("Accept", "application/json"),
    CACHE_CONTROL("Cache-Control", "No-Cache");

    String key;
    String defaultValue;

    private Header(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

}
