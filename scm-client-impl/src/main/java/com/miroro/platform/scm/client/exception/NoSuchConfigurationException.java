/*
 * A ClientException subtype for a configuration that cannot be found; each of its four
 * constructors passes the message and cause straight to the matching superclass constructor.
 */
package com.miroro.platform.scm.client.exception;

/**
 * Signals that a requested configuration could not be found.
 */
public class NoSuchConfigurationException extends ClientException {
	
	private static final long serialVersionUID = 1L;

	public NoSuchConfigurationException() {
		super();
	}
	
	public NoSuchConfigurationException(String message, Throwable cause) {
		super(message,cause);
	}
	
	public NoSuchConfigurationException(String message) {
		super(message);
	}
	
	public NoSuchConfigurationException(Throwable cause) {
		super(cause);
	}
}
