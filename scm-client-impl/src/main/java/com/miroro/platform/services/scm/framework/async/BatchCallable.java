/*
 * Runs on the single-threaded external executor as a Callable. It waits, bounded by
 * submitWaitTime, until it may submit, hands every callable to an ExecutorCompletionService over
 * the internal pool, and records the futures both in a list and in a map keyed by callable. It
 * then marks itself submitted and registers itself for expiry. Caller threads use the Batch side
 * meanwhile: getFutures, getFutureMap and take spin until the submitted flag flips, then read the
 * futures or take finished ones in completion order.
 */
package com.miroro.platform.services.scm.framework.async;

import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class BatchCallable<T> extends BatchBase implements Callable<Map<Callable<T>, Future<T>>>, Batch<T> {
	private static final Logger LOG = LoggerFactory
			.getLogger(BatchCallable.class);

	private List<? extends Callable<T>> callables;
	private List<Future<T>> futures;
	private Map<Callable<T>, Future<T>> futureMap;
	private CompletionService<T> completionService;

	BatchCallable(List<? extends Callable<T>> callables, ExecutorService internalExecutor, AsyncBatchExecutorConfig config, Map<Long,BatchBase> expiringBatch) {
		super(config, internalExecutor, expiringBatch);
		setSubmitTime(System.currentTimeMillis());
		this.callables = callables;
		completionService = new ExecutorCompletionService<T>(getInternalService());
	}

	@Override
	public Map<Callable<T>, Future<T>> call() throws Exception {

		// A null or empty list submits nothing, never sets submitted, is not registered for
		// expiry, and returns a null map.
		if (callables != null && !callables.isEmpty()) {
			// The wait is measured from construction, so time spent queued on the external
			// executor counts against submitWaitTime.
			checkIfSubmitWaitTimeLapsed();
			LOG.debug("Callables Count: " + callables.size());
			LOG.debug("Inactive thread count: " + getFreeThreadsCount());

			if (BatchExecutionPolicy.ALL_OR_NONE == getConfig().batchExecutionPolicy()) {
				LOG.debug("Must process together");
				// Polls every millisecond until enough threads are idle for the whole batch. For
				// example, a pool of 3 with 2 active gives 1 free, so a batch of 2 keeps waiting.
				// Throws SubmitTimeoutException if submitWaitTime passes first.
				while (getFreeThreadsCount() < callables.size()) {
					checkIfSubmitWaitTimeLapsed();
					Thread.sleep(1);
				}
			} else {
				LOG.debug("No need to process together");
			}
			for (Callable<T> callable : callables) {
				Future<T> future = completionService.submit(callable);
				if (futures == null) {
					futures = new ArrayList<Future<T>>();
				}
				futures.add(future);
				if(futureMap == null){
					futureMap = new HashMap<Callable<T>, Future<T>>();
				}
				futureMap.put(callable, future);
			}
			// The time and flag are set only after all futures are stored, so callers released by
			// waitForSubmission see complete collections.
			setActualSubmissionTime(System.currentTimeMillis());
			setSubmitted(true);
			if (getConfig().responseWaitTime() != -1) {
				// Expires responseWaitTime plus 100 ms after submission. With the default 25000
				// that is 25100 ms later.
				// A key already taken by another batch moves this one a millisecond later.
				long expiry = System.currentTimeMillis() + getConfig().responseWaitTime() + 100;
				while (expiringBatch.putIfAbsent(expiry, this) != null) {
					expiry++;
				}
			}
		}
		return futureMap;
	}

	@Override
	public List<Future<T>> getFutures() throws InterruptedException, SubmitTimeoutException {
		waitForSubmission();
		return futures;
	}
	
	@Override
    public Map<Callable<T>, Future<T>> getFutureMap() throws InterruptedException, SubmitTimeoutException {
        waitForSubmission();
		return futureMap;
	}

	@Override
	public Future<T> take() throws InterruptedException, SubmitTimeoutException {
		waitForSubmission();
		// With responseWaitTime -1 this blocks without limit. Otherwise it waits only for the
		// remaining response time and returns null if nothing has completed by then.
		if (getConfig().responseWaitTime() == -1) {
			return completionService.take();
		} else {
			return completionService.poll(getTimeout(), TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public Future<T> poll() throws InterruptedException {
		// Does not wait for submission, so it returns null before call has run.
		return completionService.poll();
	}

	@Override
	public Future<T> poll(long timeout, TimeUnit timeUnit) throws InterruptedException {
		return completionService.poll(timeout, timeUnit);
	}

	@Override
	public boolean isDone() {
		// Stays false until the first future exists, so an empty batch never reports done.
		if (futures == null) {
			return false;
		}
		for (Future<T> future : futures) {
			if (!future.isDone()) {
				return false;
			}
		}
		return true;
	}

	private void waitForSubmission() throws SubmitTimeoutException,
			InterruptedException {
		while (!isSubmitted()) {
			// check if we have timed out or continue to check for submission if
			// we can wait longer
			checkIfSubmitWaitTimeLapsed();
			Thread.sleep(1);
		}
	}

	private void checkIfSubmitWaitTimeLapsed() throws SubmitTimeoutException {
		// A value of -1 turns the submit timeout off.
		if (getConfig().submitWaitTime() == -1) {
			return;
		}
		long lapsedTime = System.currentTimeMillis() - getSubmitTime();
		if (lapsedTime > getConfig().submitWaitTime()) {
			throw new SubmitTimeoutException(
					"Submit wait time has lapsed. Request could not be submitted. "
							+ callables);
		}
	}

	private long getTimeout() {
		// Remaining response time since actual submission, clamped at zero. With 25000 and 10000
		// ms elapsed it gives 15000. After 30000 ms it gives 0, so take polls without waiting.
		long timeout = getConfig().responseWaitTime() - (System.currentTimeMillis() - getActualSubmissionTime());
		
		if(timeout<0){
			timeout=0;
		}
		return timeout;
	}

	/**
	 * Idle threads are core size minus active count. The internal pool's core and maximum sizes
	 * are both threadPoolSize, and getActiveCount is only approximate.
	 */
	private int getFreeThreadsCount() {
		return ((ThreadPoolExecutor) getInternalService()).getCorePoolSize()
				- ((ThreadPoolExecutor) getInternalService()).getActiveCount();
	}

	@Override
	List<Future<?>> cancel() {
		// A future that has already completed is unaffected by cancel but is still included in the
		// returned list.
		List<Future<?>> cancelledFuture = new ArrayList<Future<?>>(
				futures.size());
		for (Future<T> future : futures) {
			future.cancel(true);
			cancelledFuture.add(future);
		}
		return cancelledFuture;
	}
}
