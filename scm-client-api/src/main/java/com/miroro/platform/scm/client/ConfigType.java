package com.miroro.platform.scm.client;

/**
 * Type of auto mapping
 */
public enum ConfigType {
	/** No vectoring - single value only.
	 * 
	 */
	COMPLEX,
	/** Use vector handling
	 * 
	 */
	SIMPLE
}
