/*
 * An unchecked exception that takes a message, a cause, both or neither, and passes them unchanged
 * to RuntimeException.
 */
package com.miroro.platform.services.scm.exceptions;

/**
 * Unresolved exception.
 */
public class UnresolvedException extends RuntimeException {
	private static final long serialVersionUID = 9164697774752024104L;

	public UnresolvedException(){
		super();
	}
	
	public UnresolvedException(String msg, Throwable th){
		super(msg, th);
	}
	public UnresolvedException(String msg){
		super(msg);
	}
	public UnresolvedException(Throwable th){
		super(th);
	}
}
