/*
 * Request carrying environment, data center, node, version and scope, together with config and
 * provider context properties that callers key by Class. The constructor re-keys both maps by
 * Class.getName(), so the request holds only strings, lists and Properties when marshalled.
 * Inherited fields are set directly on the superclass's accessible fields. equals combines the
 * superclass comparison with the two maps, and scope does not take part.
 */
package com.miroro.platform.services.scm.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Request object carrying the configuration and provider context properties, keyed by class
 * name, for a typed configuration request.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetTypedConfigurationRequest extends TypedConfigurationRequest implements Serializable {

    private static final long serialVersionUID = -8035775857294045262L;

    /**
     * Starts as an empty map, so a request built by either constructor has a non-null map. The
     * getter returns this map directly, not a copy.
     */
    private Map<String, List<Properties>> configContextProperties = new HashMap<>();

    private Map<String, Properties> providerContextProperties = new HashMap<>();

    private String scope;

    /**
     * Necessary for marshalling and unmarshalling.
     */
    public GetTypedConfigurationRequest() {
    }

    /**
     * 
     * @param environment
     * @param dataCenter
     * @param node
     * @param version
     * @param scope
     * @param configContextProperties
     * @param providerContextProperties
     */
    public GetTypedConfigurationRequest(String environment, String dataCenter, String node,
            String version, String scope,
            Map<Class<?>, List<Properties>> configContextProperties,
            Map<Class<?>, Properties> providerContextProperties) {
        super();
        this.environment = environment;
        this.dataCenter = dataCenter;
        this.node = node;
        this.version = version;
        this.scope = scope;

        // A null input leaves the matching map empty. Values are stored by reference, so later
        // edits to a caller's list or Properties show up in the request. Two classes with the same
        // name from different class loaders end up under one key, and the later entry in iteration
        // order wins.
        if (configContextProperties != null) {
            Class<?> clazz;
            for (Map.Entry<Class<?>, List<Properties>> entry : configContextProperties.entrySet()) {
                clazz = entry.getKey();
                // For example, a key of String.class becomes "java.lang.String".
                this.configContextProperties.put(clazz.getName(), entry.getValue());
            }
        }

        if (providerContextProperties != null) {
            Class<?> clazz;
            for (Map.Entry<Class<?>, Properties> entry : providerContextProperties.entrySet()) {
                clazz = entry.getKey();
                this.providerContextProperties.put(clazz.getName(), entry.getValue());
            }
        }

    }

    /**
     * @return the configContextProperties
     */
    public Map<String, List<Properties>> getConfigContextProperties() {
        return configContextProperties;
    }

    /**
     * @return the providerContextProperties
     */
    public Map<String, Properties> getProviderContextProperties() {
        return providerContextProperties;
    }

    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom lets a subclass instance pass this check when the receiver is a plain
        // GetTypedConfigurationRequest. The superclass comparison runs before the two maps are
        // compared.
        if (obj == null || !(getClass().isAssignableFrom(obj.getClass()))) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        GetTypedConfigurationRequest other = (GetTypedConfigurationRequest) obj;
        return new EqualsBuilder()
                .append(configContextProperties, other.configContextProperties)
                .append(providerContextProperties, other.providerContextProperties).isEquals();
    }

}
