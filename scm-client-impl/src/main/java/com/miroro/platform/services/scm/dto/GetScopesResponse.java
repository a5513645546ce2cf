/*
 * Extends ResponseBase with the list of scope names of a service, bound through its fields.
 */
package com.miroro.platform.services.scm.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The response wrapper carrying the scopes of a service.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetScopesResponse extends ResponseBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, and the getter returns it unchanged, so callers must check for null.
     */
    private List<String> scopes;

    public List<String> getScopes() {
        return scopes;
    }

    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }
}
