/*
 * Cache key made of a context, a config name and a lookup order. equals and hashCode both use
 * exactly these three fields and defer to each field's own equals and hashCode, so the two stay
 * consistent with each other. getSnapshotKey renders the same data as a path string. When the
 * context has context properties, that string also carries JSON forms of the context properties
 * and the provider context properties.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.impl.BaseContext;
import com.miroro.platform.scm.client.util.ClientUtil;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.text.MessageFormat;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * This class is just a wrapper for putting and getting from cache. It wraps the
 * properties of the key: context, configName and lookupOrder.
 * 
 */
public class CacheKey {

    /**
     * The placeholders are the consumer, the scope without its leading slash, the config name and
     * the lookup order; for example, consumer "svc", scope "/a/b" and name "cfg" give
     * "/services/svc/scopes/a/b/configs/cfg:lookupOrder=...:".
     */
    private static final String PROPERTIES_KEY_FORMAT = "/services/{0}/scopes/{1}/configs/{2}:lookupOrder={3}:";

    /**
     * Same path as above, extended with the JSON of the context properties ({4}) and of the
     * provider context properties ({5}).
     */
    private static final String TYPED_CONFIG_KEY_FORMAT = "/services/{0}/scopes/{1}/configs/{2}:lookupOrder={3}:contextProperty={4}:" +
            "providerContext={5}:";

    private Context context = null;
    private String configName = null;
    private LookupOrder lookupOrder = null;

    public CacheKey(Context context, String configName, LookupOrder lookupOrder) {

        this.context = context;
        this.configName = configName;
        this.lookupOrder = lookupOrder;

    }

    /**
     * @return the configName
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return the lookupOrder
     */
    public LookupOrder getLookupOrder() {
        return lookupOrder;
    }

    /**
     * Builds the snapshot key string for this key.
     *
     * @return the snapshot key
     */
    public String getSnapshotKey() {
        String scope = context.getScope();

        // Drops one leading slash so that "/scopes/{1}" does not produce a double slash; a null
        // scope is formatted by MessageFormat as "null".
        if (scope!= null && scope.length()>=1 && scope.charAt(0) == '/'){
            scope = scope.substring(1);
        }

        if (CommonUtil.hasData(context.getContextProperties())) {
            String contextProps = ClientUtil.convertToJsonString(context
                    .getContextProperties());
            // This branch casts to BaseContext, so a context of any other type that has context
            // properties causes a ClassCastException.
            String providerContext = ClientUtil
                    .convertToJsonString(((BaseContext) context)
                            .getProviderContextProperties());
            return MessageFormat.format(TYPED_CONFIG_KEY_FORMAT, context.getConsumer(), scope,
                    configName, lookupOrder, contextProps, providerContext);
        } else
            return MessageFormat.format(PROPERTIES_KEY_FORMAT, context.getConsumer(), scope, configName, lookupOrder);

    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((configName == null) ? 0 : configName.hashCode());
        result = prime * result + ((context == null) ? 0 : context.hashCode());

        result = prime * result + ((lookupOrder == null) ? 0 : lookupOrder.hashCode());
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */

    @Override
    public boolean equals(Object obj) {

        boolean same = false;
        if (this == obj) {
            same = true;
        } else if (obj != null && getClass() == obj.getClass()) {

            CacheKey other = (CacheKey) obj;
            // EqualsBuilder compares each pair with a null-safe equals, which matches the
            // null-to-zero handling in hashCode.
            same = (new EqualsBuilder().append(configName, other.configName)
                    .append(context, other.context).append(lookupOrder, other.lookupOrder))
                    .isEquals();
        }
        return same;
    }

}
