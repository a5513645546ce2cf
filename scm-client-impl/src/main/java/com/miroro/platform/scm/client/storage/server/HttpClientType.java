/*
 * Lists the HTTP client kinds a server proxy reports; only THIN exists.
 */
package com.miroro.platform.scm.client.storage.server;

public enum HttpClientType {
	THIN
}
