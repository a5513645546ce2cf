/*
 * Unchecked exception thrown by config setters once an executor has locked the config.
 * getRootMessage prefers the cause's message and falls back to its own.
 */
package com.miroro.platform.services.scm.framework.async;

public class ConfigLockedException extends RuntimeException {

	private static final long serialVersionUID = 4330187313326708535L;
	
	public ConfigLockedException(){
		super();
	}
	public ConfigLockedException(String msg){
		super(msg);
	}
	public ConfigLockedException(String msg, Throwable th){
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
