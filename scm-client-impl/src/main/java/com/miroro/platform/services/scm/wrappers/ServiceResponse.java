package com.miroro.platform.services.scm.wrappers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * <b>ServiceResponse</b>
 * <p>
 * Generic response wrapper for service responses, holding a status, a header,
 * a list of errors and a payload.
 *
 * @see javax.ws.rs.core.Response.Status for applicable status types
 * @see com.miroro.platform.services.scm.wrappers.ServiceHeader
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceResponse<T> implements Serializable {


    /**
     * Default UID for this class
     */
    private static final long serialVersionUID = 1L;

    /** Response status. */
    @XmlElement(name = "status", required = true)
    private Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;

    @XmlElement(name = "header", required = false)
    private ServiceHeader header;

    @XmlElementWrapper(name = "errors", required = false)
    @XmlElement(name = "error", required = false)
    private List<Error> errors;

    private T payload;

    /**
     * Status keeps its INTERNAL_SERVER_ERROR default until setStatus is called, so success must be
     * set explicitly.
     */
    public ServiceResponse() {
        super();
    }

    /**
     * Also leaves status at INTERNAL_SERVER_ERROR; a null header is filled lazily by getHeader.
     */
    public ServiceResponse(ServiceHeader header, T payload) {
        this.header = header;
        this.payload = payload;
    }

    public ServiceHeader getHeader() {
        // Creates an empty header on first read, so this never returns null; after the call the
        // header is also serialized.
        if (header == null) {
            header = new ServiceHeader();
        }
        return header;
    }

    /**
     * Returns the header, not this response, so it cannot be chained like the other setters.
     */
    public ServiceHeader setHeader(ServiceHeader header) {
        this.header = header;
        return this.header;
    }


    public T getPayload() {
        return payload;
    }

    public ServiceResponse<T> setPayload(T payload) {
        this.payload = payload;
        return this;
    }

    /**
     * Lazy load & return the list of errors
     * If no errors are configured, returns empty list.
     * @return List of errors, never null
     */
    public List<Error> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    public ServiceResponse<T> addError(Error error) {
        this.getErrors().add(error);
        return this;
    }

    public ServiceResponse<T> setErrors(List<Error> errors) {
        // Appends to the existing list rather than replacing it, so calling twice keeps both sets;
        // a null list throws NullPointerException.
        this.getErrors().addAll(errors);
        return this;
    }

    public Response.Status getStatus() {
        return status;
    }

    public ServiceResponse<T> setStatus(Response.Status status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        // Reads fields directly, so header and errors show "null" if never accessed through their
        // getters.
        buff.append("ServiceResponse [status=").append(this.status).append(", header=").append(this.header)
                .append(", errors=").append(this.errors).append(", payload=").append(this.payload).append("]");
        return buff.toString();
    }

}
