/*
 * Holds typed configuration values for a response, grouped by configuration name. Each name maps
 * to a list of entries, and each entry carries a context, a value and a scope. Entries go in
 * either as a whole list that replaces the old one, or one at a time, in which case the list is
 * created on first use. Lookup takes a name and a context Properties and returns the value of the
 * first entry whose context equals it. Equality and hashing combine the inherited server fields
 * with this map.
 */
package com.miroro.platform.services.scm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Response wrapper for CCM TypedApis.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetTypedConfigurationResponse extends ResponseBase implements Serializable {

    private static final long serialVersionUID = 381941857996851160L;

    /**
     * Starts empty so the adders can call get and put without a null check. getConfigurations
     * hands out this same map, so a caller's changes show up here.
     */
    private Map<String, List<TypedConfigurationResponse>> configurations = new HashMap<String, List<TypedConfigurationResponse>>();

    public Map<String, List<TypedConfigurationResponse>> getConfigurations() {
        return configurations;
    }

    public List<TypedConfigurationResponse> getTypedConfigurationResponses(String configName) {
        // Returns null, not an empty list, for a name that was never added.
        return configurations.get(configName);
    }

    public void setTypedConfigurationResponses(String configName, List<TypedConfigurationResponse> values) {
        // Replaces any list already stored under the name.
        configurations.put(configName, values);
    }

    public void setTypedConfigurationResponse(String configName, TypedConfigurationResponse value) {
        // Appends to the list for the name and never removes duplicates. This behaves the same as
        // addTypedConfigurationResponse.
        List<TypedConfigurationResponse> values = configurations.get(configName);
        if (values == null) {
            values = new ArrayList<TypedConfigurationResponse>();
            configurations.put(configName, values);
        }

        values.add(value);
    }

    public String getTypedConfiguration(String configName, Properties contextProperties) {
        String result = null;
        List<TypedConfigurationResponse> values = configurations.get(configName);
        if (values != null) {
            for (TypedConfigurationResponse tcr : values) {
                // Properties compares as a Hashtable, so every key and value must match. With
                // contexts {env=qa} then {env=prod}, asking with {env=prod} returns the second
                // value. A later entry with an equal context is never reached.
                if (tcr.getContext().equals(contextProperties)) {
                    result = tcr.getValue();
                    break;
                }
            }
        }

        // Null when the name is absent or when no context matches.
        return result;
    }

    public void addTypedConfigurationResponse(String configName,
            TypedConfigurationResponse tResponse) {
        List<TypedConfigurationResponse> values = configurations.get(configName);
        if (values == null) {
            values = new ArrayList<TypedConfigurationResponse>();
            configurations.put(configName, values);
        }

        values.add(tResponse);

    }

    public void setTypedConfigurationResponse(String configName, Properties context, String value,
            String scope) {
        // Builds the entry and appends it through addTypedConfigurationResponse, so an existing
        // list grows rather than being replaced.
        TypedConfigurationResponse tResponse = new TypedConfigurationResponse();
        tResponse.setContext(context);
        tResponse.setValue(value);
        tResponse.setScope(scope);
        addTypedConfigurationResponse(configName, tResponse);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Folds the base hash of serverIP and cloudName into the map hash, matching the fields
        // equals compares.
        result = prime * result + ((configurations == null) ? 0 : configurations.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        // Accepts an object of this class or of a subclass.
        if (obj == null || !getClass().isAssignableFrom(obj.getClass())) {
            return false;
        } else if (!super.equals(obj)) {
            return false;
        } else if (this == obj) {
            return true;
        }
        GetTypedConfigurationResponse other = (GetTypedConfigurationResponse) obj;
        // Compares the maps by equals, and List equality depends on order, so the same entries
        // added in a different order are not equal.
        return new EqualsBuilder().append(this.configurations, other.configurations).isEquals();
    }


}
