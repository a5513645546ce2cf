/*
 * Submission policies: submit each task at once, or wait until the whole batch fits in idle
 * threads.
 */
package com.miroro.platform.services.scm.framework.async;

public enum BatchExecutionPolicy{
	AS_AND_WHEN_AVAILABLE,
	ALL_OR_NONE
}
