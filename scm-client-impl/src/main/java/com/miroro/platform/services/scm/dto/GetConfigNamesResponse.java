/*
 * Extends ResponseBase with the list of configuration names a service reports for one scope, bound
 * through its fields.
 */
package com.miroro.platform.services.scm.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The response wrapper carrying the configuration names of a service at a scope.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetConfigNamesResponse extends ResponseBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, and the getter returns it as it is, so callers check for null before
     * iterating.
     */
    private List<ConfigurationInfo> configurations;

    public List<ConfigurationInfo> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ConfigurationInfo> configurations) {
        this.configurations = configurations;
    }
}
