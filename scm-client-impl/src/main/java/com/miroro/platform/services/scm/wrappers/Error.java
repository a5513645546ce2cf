/*
 * Carries the code and message of one error; with no accessors, only toString shows them, giving
 * Error [code=null, message=null] when neither is set.
 */
package com.miroro.platform.services.scm.wrappers;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One error reported in a service response.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;

    private String message;

    @Override
    public String toString() {
        return "Error [code=" + code + ", message=" + message + "]";
    }
}
