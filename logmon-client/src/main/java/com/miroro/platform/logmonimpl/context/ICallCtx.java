package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logmon.CallProfileContext;
import com.miroro.platform.logmonimpl.builder.impl.GUIDObj;

import java.util.Collection;

/**
 * Per-call profiling context. Contexts form a tree through getParent and listChildren, and each
 * carries its correlation ID, timing, and sequence and exception counters. CorrelationID keeps a
 * reference to one, and the message builder is created from one.
 */
public interface ICallCtx extends CallProfileContext {
	public ICallCtx getParent();

	public Collection<? extends ICallCtx> listChildren();

	/**
	 * @return the startTime
	 */
	public long getStartTime();

	/**
	 * @return the logVars
	 */
	public Object[] getLogVars();

	/**
	 * @return The unique guid
	 */
	public GUIDObj getGUID();

	/**
	 * @return Whether this is root of a we service start
	 */
	public boolean isReferredRoot();

	/**
	 * @return Whether this is root of a web service start or not a request root
	 */
	public boolean isRoot();
	
	public boolean isRequestRoot();

	/**
	 * @return Whether this is a zombie - started in the past at another node
	 *         and then the call crashed.
	 */
	public boolean isZombie();

	/**
	 * @return the correlationId
	 */
	public CorrelationID getCorrelationId();

	/**
	 * @return The operation group ("Behavior" vs. "Service")
	 */
	public String getGroup();

	/**
	 * @return the layer of the operation
	 */
	public String getLayer();

	/**
	 * @return the sequence number of the log message composed by this thread
	 */
	public int getSequence();

	/**
	 * @return the level
	 */
	public int getLevel();

	/**
	 * @param duration
	 *            the duration to set
	 */
	public void setDuration(int duration);

	/**
	 * @return the duration
	 */
	public int getCumulativeNestedJavaTime();

	/**
	 * @param time
	 *            the nested time to count
	 * @param count
	 *            the number of nested calls
	 */
	public void countNestedJavaTime(int time, int count);

	/**
	 * @return the exception count
	 */
	public int getExceptionCount();

	/**
	 * @param count
	 *            The number of exceptions to count
	 */
	public void countExceptions(int count);

	/**
	 * @return the nestedJavaCallLen
	 */
	public int getLocalJavaTime();

	public void countException();

	/**
	 * @return The ordinal of the operation group (not behavior!)
	 */
	public int getOperationID();

	/**
	 * @return true if the operation was not executed at all
	 */
	public boolean isFailed();

	public long getThreadId();

}
