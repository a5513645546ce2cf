/*
 * Holds one typed configuration answer: the context properties it was asked for, the value as JSON
 * text, and the scope where it resolved. Hash and equality cover all three fields, so two answers
 * are equal only if context, value and scope all match.
 */
package com.miroro.platform.services.scm.dto;

import java.io.Serializable;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * One typed configuration value (JSON text) for one context, with the scope it was resolved at.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TypedConfigurationResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Properties context;

    private String value;

    private String scope;

    public Properties getContext() {
        return context;
    }

    public void setContext(Properties context) {
        this.context = context;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Properties hashes by its entries, so two contexts with the same keys and values hash
        // alike whatever order they were added in; all three fields null gives 31^3 = 29791.
        result = prime * result + ((context == null) ? 0 : context.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom lets this class equal a subclass instance, but not the reverse, so
        // equality is not symmetric across subclasses.
        if (obj == null || !(getClass().isAssignableFrom(obj.getClass()))) {
            return false;
        }
        TypedConfigurationResponse other = (TypedConfigurationResponse) obj;
        // EqualsBuilder compares each field with equals, counting two nulls as equal, in line with
        // hashCode.
        return new EqualsBuilder().append(context, other.context).append(value, other.value)
                .append(scope, other.scope).isEquals();
    }
}
