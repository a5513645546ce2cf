/*
 * Each scope level takes its key from ClientContext and gets an order from 1 to 5. The default
 * template joins the environment, cloud and node keys.
 */
package com.miroro.platform.services.scm.enums;

/**
 *
 * Represents the scope template. Scope is derived on client side using the scope template.
 *
 *
 */

public enum ScopeTemplate {
    /**
     * Orders rise from the broadest level here to NODE at 5.
     */
    ENVIRONMENT(ClientContext.CONSUMER_APP_ENVIRONMENT.getScopeTemplateKey(), 1),
    CLOUD_ENVIRONMENT(ClientContext.CONSUMER_CLOUD_ENVIRONMENT.getScopeTemplateKey(), 2),
    CLOUD_DC(ClientContext.CONSUMER_CLOUD_DC.getScopeTemplateKey(), 3),
    CLOUD(ClientContext.CONSUMER_CLOUD.getScopeTemplateKey(), 4),
    NODE(ClientContext.CONSUMER_NODE.getScopeTemplateKey(), 5);


    String key;
    int order;

    private ScopeTemplate(String key, int order) {
        this.key = key;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Initialised after the constants, so their keys are already set. It yields
     * "/environment/cloud/node". The field is not final, so code in the package can reassign it.
     */
    static String defaultTemplate = "/" + ScopeTemplate.ENVIRONMENT.key + "/"
            + ScopeTemplate.CLOUD.key + "/" + ScopeTemplate.NODE.key;

    public static String getDefaultTemplate() {
        return defaultTemplate;
    }
}
