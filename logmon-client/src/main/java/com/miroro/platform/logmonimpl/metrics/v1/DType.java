/*
 * Maps each supported value type to the one-letter code written into a serialized pair; toString
 * returns that code, and fromString maps a code back.
 */
package com.miroro.platform.logmonimpl.metrics.v1;

public enum DType {
	INT("I"), 
	SHORT("H"), 
	FLOAT("F"), 
	DOUBLE("D"), 
	LONG("L"), 
	BOOLEAN("B"), 
	STRING("S");
	
	private String strval;
	private DType(String strval){
		this.strval = strval;
	}
	
	public String getStrval() {
		return strval;
	}
	
	public String toString() {
		return this.strval;
	}
	
	/**
	 * Returns null when no code matches, including for a null argument.
	 */
	public static DType fromString(String val) {
		DType retVal = null;
		for(DType dtype : DType.values()) {
			if(dtype.toString().equals(val)) {
				retVal = dtype;
			}
		}
		return retVal;
	}
}
