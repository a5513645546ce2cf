/*
 * Checked exception signalling that a batch was not submitted within submitWaitTime.
 */
package com.miroro.platform.services.scm.framework.async;

public class SubmitTimeoutException extends AsyncBatchException {
	
	private static final long serialVersionUID = 4292070480613725688L;
	
	public SubmitTimeoutException(String message) {
		super(message);
	}

}
