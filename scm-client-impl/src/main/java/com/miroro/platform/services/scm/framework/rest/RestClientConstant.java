/*
 * Header names, separators and fixed strings shared by the REST client code for building requests
 * and parsing responses.
 */
package com.miroro.platform.services.scm.framework.rest;

/**
 * Constants used by this REST client package.
 */
public interface RestClientConstant {

    String ACCEPT_CHARSET = "Accept-Charset";

    String CONTENT_TYPE = "Content-Type";

    String CONTENT_LENGTH = "Content-Length";

    String ACCEPT = "Accept";

    String CONNECTION = "Connection";

    String STATUS_CODE = "StatusCode";

    String AUTHORIZATION = "Authorization";

    String URL_SEPARATOR = "/";

    /**
     * Taken from the running platform; readStreamAsString ends every line it reads with this
     * separator.
     */
    String NEW_LINE = System.getProperty("line.separator");

    String SPACE = " ";

    String EMPTY = "";

    String COLON = ":";

    String EQUALS = "=";

    String SEMICOLON = ";";

    String SSL = "SSL";

    String UTF_8 = "UTF-8";

    String BASIC = "Basic ";

    String CHARSET = "charset=";
}
