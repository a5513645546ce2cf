package com.miroro.platform.services.scm.util;

/**
 * Common Constants.
 */
public interface CommonConstants {

    /** The comma. */
    String COMMA = ",";

    /** The hyphen. **/
    String HYPHEN = "-";

    /** The equals sign. **/
    String EQUALS = "=";

    /** The empty string. */
    String EMPTY = "";

    /** The space. */
    String SPACE = " ";

    /** 
     *  For file path key.
     */
    String FWD_SLASH = "/";

    /**
     * For file path key.
     */
    char CHAR_FWD_SLASH = '/';

    /** New Line Literal. */
    String NEW_LINE = "\n";

    /** The dot. **/
    String DOT = ".";

    /** The single quote. **/
    String QUOTE = "'";

    /** SQ_BRACE_OPEN. */
    String SQ_BRACE_OPEN = "[";

    /** SQ_BRACE_CLOSE. */
    String SQ_BRACE_CLOSE = "]";

    /** The open curly brace. **/
    String OPEN_CURLY_BRACE = "{";

    /** The closed curly brace. **/
    String CLOSED_CURLY_BRACE = "}";

    /** For UTF8 encoded string. **/
    String UTF_8 = "UTF-8";

    /** FALSE. */
    String FALSE = "false";

    /** TRUE. */
    String TRUE = "true";

    /** KILO. */
    int KILO = 1000;

    /** ZERO. */
    int ZERO = 0;

    /** ONE. */
    int ONE = 1;

    /** TWO. */
    int TWO = 2;

    /** MINUS_ONE. */
    int MINUS_ONE = -1;

    /** SCM Client config name. */
    String SCM_CLIENT_CONFIG_NAME = "scm";

    /** SCM Server config app. */
    String SCM_SERVER_APP = "scm-app";

    /** Default scope template. */
    String DEF_SCOPE_TEMPLATE = "/environment/cloud/node";

    /** Full scope template. */
    String FULL_SCOPE_TEMPLATE = "/environment/cloudEnvironment/dataCenter/node";
}
