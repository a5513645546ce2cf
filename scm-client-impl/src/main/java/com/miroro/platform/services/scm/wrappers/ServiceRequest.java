package com.miroro.platform.services.scm.wrappers;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <b>ServiceRequest</b>
 * <p>
 * Generic request wrapper for service requests, holding an optional header and a payload.
 *
 * @see com.miroro.platform.services.scm.wrappers.ServiceResponse
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceRequest<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "header", required = false)
    private ServiceHeader header;

    private T payload;

    public T getPayload() {
        return payload;
    }

    public ServiceRequest<T> setPayload(T payload) {
        this.payload = payload;
        return this;
    }
}
