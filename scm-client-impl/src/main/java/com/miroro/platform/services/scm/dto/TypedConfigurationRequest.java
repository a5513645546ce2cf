/*
 * Holds the client identity (environment, data center, node, version) as a value whose hash and
 * equality cover exactly those four strings. The fields are protected and have no accessors here;
 * JAXB binds them directly through field access.
 */
package com.miroro.platform.services.scm.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * The client identity sent with a typed configuration request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypedConfigurationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String environment;

    protected String dataCenter;

    protected String node;

    protected String version;

    @Override
    public int hashCode() {
        // Hashes the four fields in order with multiplier 31, a null field adding 0, so all four
        // null gives 31^4 = 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((environment == null) ? 0 : environment.hashCode());
        result = prime * result + ((dataCenter == null) ? 0 : dataCenter.hashCode());
        result = prime * result + ((node == null) ? 0 : node.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom admits this class or a subclass, so equality can hold one way and fail
        // the other between the two.
        if (obj == null || !(getClass().isAssignableFrom(obj.getClass()))) {
            return false;
        }
        TypedConfigurationRequest other = (TypedConfigurationRequest) obj;
        // EqualsBuilder compares each pair with equals and counts two nulls as equal, matching the
        // fields hashCode uses.
        return new EqualsBuilder().append(environment, other.environment)
                .append(dataCenter, other.dataCenter).append(node, other.node)
                .append(version, other.version).isEquals();
    }
}
