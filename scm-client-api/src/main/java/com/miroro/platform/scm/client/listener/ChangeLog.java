package com.miroro.platform.scm.client.listener;

/***
 * A single change of a configuration key, with its old and new value.
 *
 */
public final class ChangeLog {
	private ChangeType changeType;
	private String key;
	private String oldValue;
	private String newValue;
	
	/**
	 * Arguments are stored as given, nulls included; the class is final with no setters, so values
	 * never change after construction.
	 */
	public ChangeLog(ChangeType changeType, String key, String oldValue, String newValue){
		this.changeType = changeType;
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public ChangeType getChangeType() {
		return changeType;
	}

	public String getKey() {
		return key;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
	
	
}
