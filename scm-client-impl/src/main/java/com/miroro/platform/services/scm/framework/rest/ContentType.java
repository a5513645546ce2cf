package com.miroro.platform.services.scm.framework.rest;

/**
 * The content types the rest client sends and reads.
 */
public enum ContentType {

    APPLICATION_JSON("application/json"),

    TEXT_PLAIN("text/plain"),

    TEXT_HTML("text/html");

    private final String value;

    private ContentType(String value) {
        this.value = value;
    }

    /**
     * @return the MIME type
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the content type for a MIME type (parameters such as charset ignored), or null for an
     *         unknown type
     */
    public static ContentType toContentType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String type = mimeType.split(";")[0].trim();
        for (ContentType contentType : values()) {
            if (contentType.value.equalsIgnoreCase(type)) {
                return contentType;
            }
        }
        return null;
    }
}
