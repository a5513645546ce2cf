/*
 * Lists the kinds of property store, recorded with each successful resolution.
 */
package com.miroro.platform.scm.client.storage;

public enum PropertyStoreType {
	UNKNOWN, SANDBOX, SERVER, SNAPSHOT, CLASSPATH, LOCAL_OVERRIDE, SYSTEM_PROPERTY,
}
