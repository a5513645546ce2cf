package com.miroro.platform.scm.client.exception;

/**
 * Signals a bootstrap or usage error of the client.
 */
public class ClientRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClientRuntimeException(String message) {
		super(message);
	}

	public ClientRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ClientRuntimeException(Throwable cause) {
		super(cause);
	}
}
