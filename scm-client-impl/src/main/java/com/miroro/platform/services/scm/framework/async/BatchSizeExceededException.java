/*
 * Checked exception raised on submission when an ALL_OR_NONE batch has more tasks than the
 * internal pool has threads.
 */
package com.miroro.platform.services.scm.framework.async;

public class BatchSizeExceededException extends AsyncBatchException{
	private static final long serialVersionUID = 8115217210131229616L;
	public BatchSizeExceededException(String message) {
		super(message);
	}

}
