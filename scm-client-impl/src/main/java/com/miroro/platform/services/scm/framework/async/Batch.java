package com.miroro.platform.services.scm.framework.async;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A batch submitted to async framework.
 * <p>
 * <b>get</b> methods are helpful when collecting futures of all callables. All
 * TAKE, POLL method may be preferred if it is required to work with futures as
 * soon as they are available.
 * 
 * 
 */
public interface Batch <T> {
	/**
	 * Returns future corresponding to all Callables in the batch. It will block
	 * until either submit wait time lapses or of request submission to internal
	 * executor.
	 * 
	 * @return list of futures
	 * @throws InterruptedException
	 * @throws SubmitTimeoutException
	 */
	public List<Future<T>> getFutures() throws InterruptedException, SubmitTimeoutException;
	

	/**
	 * This method will return map with callable as the key and future as value. 
	 * In case the callable implements hashcode and equals,
	 * this map can be used to mark the corresponding response as processed.
	 * this will block until either submit wait time lapsed or of request submission to internal
	 * executor.
	 * @return map of Callable to Future
	 * @throws InterruptedException
	 * @throws SubmitTimeoutException
	 */
	public Map<Callable<T>, Future<T>> getFutureMap() throws InterruptedException, SubmitTimeoutException; 

	/**
	 * Blocks for the future. Blocks if newly submitted batch is not yet ready
	 * to be polled.
	 * <p>
	 * Method might timeout while waiting for future or for request submission
	 * in case internal executors are busy processing other executions.
	 * 
	 * @return a result
	 * @throws InterruptedException
	 * @throws SubmitTimeoutException
	 */
	public Future<T> take() throws InterruptedException, SubmitTimeoutException;

	/**
	 * Immediately returns a future if it is available or null.
	 * 
	 * @return a resulting future.
	 * @throws InterruptedException
	 */
	public Future<T> poll() throws InterruptedException;

	/**
	 * Blocks if no future is available yet. Method
	 * blocks for a maximum of timeout period.
	 * 
	 * @param timeout
	 *            the timeout to be used for blocking
	 * @param timeUnit
	 *            the time unit which is used for blocking
	 * @return a future or null when either time limit was reached or result is
	 *         not yet available
	 * @throws InterruptedException
	 */
	public Future<T> poll(long timeout, TimeUnit timeUnit) throws InterruptedException;

	/**
	 * Immediately returns to caller and checks whether all {@link Callable}
	 * have finished or were cancelled based on
	 * {@link AsyncBatchExecutorConfig#responseWaitTime()}
	 * 
	 * @return true if all futures are done or cancelled, false otherwise
	 */
	public boolean isDone();
	
	/**
	 * @return the submitTime
	 */
	public long getSubmitTime();
	
	/**
	 * @return the actualSubmissionTime
	 */
	public long getActualSubmissionTime();

}
