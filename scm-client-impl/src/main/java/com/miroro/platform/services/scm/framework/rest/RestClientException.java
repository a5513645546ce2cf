/*
 * Checked exception for REST client failures that can carry the RestResponse gathered so far, so
 * callers can inspect status, headers and body.
 */
package com.miroro.platform.services.scm.framework.rest;

public class RestClientException extends Exception {

    private static final long serialVersionUID = 1L;

    private RestResponse restResponse;

    public RestClientException() {
        super();
    }

    public RestClientException(String msg) {
        super(msg);
    }

    public RestClientException(String msg, Throwable th) {
        super(msg, th);
    }

    public RestResponse getRestResponse() {
        return restResponse;
    }

    /**
     * Package-private, so only code in this package attaches a response.
     */
    void setRestResponse(RestResponse restResponse) {
        this.restResponse = restResponse;
    }

    /**
     * @return the root cause message
     */
    public String getRootMessage() {
        // Prefers the cause's text, such as a wrapped IOException, over this exception's own
        // message.
        if (getCause() == null) {
            return getMessage();
        }
        return getCause().getMessage();
    }
}
