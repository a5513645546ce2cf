package com.miroro.platform.logmonimpl.facade;

import com.miroro.platform.logmonimpl.util.MurmurHash3_32;

/**
 * TracePoint objects maintain the unique location identity, incorporating the
 * following information.
 * <ul>
 * <li>Log aspect statement
 * <li>Method scope
 * <li>Line number
 * </ul>
 */

final class TracePoint {
	/**
	 * Hash code
	 */
	private final int hash;

	/**
	 * Hashed value in byte array form
	 */
    private byte [] logIdDigest;

	/**
	 * Context
	 */
	private final String logIdCopy;

	/**
	 * Context
	 */
	private final String methodName;

	/**
	 * Context
	 */
	private final int lineNumber;

	/**
	 * Is %s expression is within the location context?
	 */
	private boolean isUsingStringConcatenation;

	/**
	 * Creates an initialized TracePoint
	 *
	 * @param aMethodName
	 *            The method context name
	 * @param aLineNumber
	 *            The line number context
	 * @param aLogIdString
	 *            The log aspect value
	 */
	public TracePoint(final String aLogIdString, final String aMethodName, final int aLineNumber) {
		super();
		this.logIdCopy = aLogIdString;
		this.methodName = aMethodName;
		this.lineNumber = aLineNumber;
		// The hash depends only on the log id string, so the same id at different methods or lines
		// yields the same hash.
		this.hash = MurmurHash3_32.INSTANCE.hash(aLogIdString);

	}

	/**
	 * Answers the hash code for this expression.
	 *
	 * @return the hash code for a log aspect definition
	 */
	public int getHash() {
		return hash;
	}

	/**
	 * @return the logId
	 */
	public byte[] getLogIdDigest() {
		return logIdDigest;
	}

	/**
	 * @param logId the logId to set
	 */
	public void setLogIdDigest(byte [] logId) {
		// Stores the array reference as given, so later changes by the caller show through
		// getLogIdDigest.
		this.logIdDigest = logId;
	}

	public String getLogIdCopy() {
		return logIdCopy;
	}

	public String getMethodName() {
		return methodName;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public boolean isUsingStringConcatenation() {
		return isUsingStringConcatenation;
	}

	public void setUsingStringConcatenation(boolean isUsingStringConcatenation) {
		this.isUsingStringConcatenation = isUsingStringConcatenation;
	}


}
