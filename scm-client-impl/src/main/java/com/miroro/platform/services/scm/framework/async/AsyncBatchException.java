/*
 * Checked base exception for the async batch framework. getRootMessage returns the cause's message
 * when a cause is set, and otherwise this exception's own message.
 */
package com.miroro.platform.services.scm.framework.async;

/**
 * Parent exception class for all exception thrown
 * during multithreading.
 * 
 */
public class AsyncBatchException extends Exception {
	private static final long serialVersionUID = 1L;
	public AsyncBatchException(){
		super();
	}
	public AsyncBatchException(String msg){
		super(msg);
	}
	public AsyncBatchException(String msg, Throwable th){
		super(msg,  th);
	}
	public String getRootMessage(){
		if(getCause()==null){
			return getMessage();
		}
		else{
			return getCause().getMessage();
		}
	}
}
