package com.miroro.platform.scm.client.exception;

/**
 * Signals a failure while reading a configuration from one of the stores.
 */
public class ClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientException() {
		super();
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientException(String message) {
		super(message);
	}

	public ClientException(Throwable cause) {
		super(cause);
	}
}
