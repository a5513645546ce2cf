/*
 * Kinds of change a ChangeLog reports for one configuration key.
 */
package com.miroro.platform.scm.client.listener;

public enum ChangeType {
	ADDED, UPDATED, DELETED;
}
