package com.miroro.platform.services.scm.framework.rest;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Helpers of the rest client.
 */
public final class RestClientUtil {

    private RestClientUtil() {
    }

    public static boolean hasData(Map<String, String> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * @return the family of an HTTP status code, OTHER outside 1xx to 5xx
     */
    public static Response.Status.Family getFamily(int statusCode) {
        switch (statusCode / 100) {
        case 1:
            return Response.Status.Family.INFORMATIONAL;
        case 2:
            return Response.Status.Family.SUCCESSFUL;
        case 3:
            return Response.Status.Family.REDIRECTION;
        case 4:
            return Response.Status.Family.CLIENT_ERROR;
        case 5:
            return Response.Status.Family.SERVER_ERROR;
        default:
            return Response.Status.Family.OTHER;
        }
    }
}
