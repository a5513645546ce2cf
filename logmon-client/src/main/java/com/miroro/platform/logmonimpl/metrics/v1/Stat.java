/*
 * Lists the statistic kinds a metric pair can carry, each written as a one-letter code after the
 * pair's type code.
 */
package com.miroro.platform.logmonimpl.metrics.v1;

public enum Stat {
	CHART_COUNTER("C"), CHART_TIMER("T"), CHART_GAUGE("G"), STAT_NONE("N");
	
	private String strval;
	private Stat(String strval){
		this.strval = strval;
	}
	
	public String getStrval() {
		return strval;
	}
	
	public String toString() {
		return this.strval;
	}
	
	/**
	 * Scans every constant; an unknown or null code yields null, not an exception.
	 */
	public static Stat fromString(String val) {
		Stat retVal = null;
		for(Stat stat : Stat.values()) {
			if(stat.toString().equals(val)) {
				retVal = stat;
			}
		}
		return retVal;
	}
}
