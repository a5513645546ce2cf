package com.miroro.platform.helix.cache;

/**
 * Raised when a cache cannot be configured or created.
 *
 */
public class CacheException extends Exception {

    /**
     * Default serial id
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *          The error message.
     */
    public CacheException(String message) {
        super(message);
    }

    /**
     * @param message
     *          The error message.
     * @param cause
     *          The underlying cause.
     */
    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
