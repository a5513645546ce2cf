package com.miroro.platform.scm.client;

/** A Batch is representation of a group of keys that
 * can act as an anchor for future calls.
 * 
 *
 */
public interface Batch {
}
