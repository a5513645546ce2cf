/*
 * Runs on the external executor as a Runnable. After checking submitWaitTime, it submits each
 * runnable with a null result to an ExecutorCompletionService over the internal pool, keeps the
 * futures, and registers itself in expiringBatch so the cancel job can cancel them. It never sets
 * the submitted flag. Its Batch methods return null, and isDone returns true, without reading the
 * futures.
 */
package com.miroro.platform.services.scm.framework.async;

import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class BatchRunnable<T> extends BatchBase implements Runnable, Batch<T> {

	private static final Logger LOG = LoggerFactory.getLogger(BatchRunnable.class);
	private List<? extends Runnable> runnables;
	private AsyncBatchExecutorConfig config;
	private CompletionService<Void> completionService;
	private List<Future<Void>> futures;

	public BatchRunnable(List<? extends Runnable> runnables,
			ExecutorService internalExecutor, AsyncBatchExecutorConfig config, Map<Long,BatchBase> expiringBatch) {
		super(config, internalExecutor, expiringBatch);
		setSubmitTime(System.currentTimeMillis());
		this.runnables = runnables;
		this.config = config;
		this.completionService = new ExecutorCompletionService<Void>(
				internalExecutor);
	}

	@Override
	public void run() {
		try {
			if (runnables != null) {
				// A timeout here is caught below and only logged. In that case no runnable is
				// submitted and the batch is not registered for expiry.
				checkIfSubmitWaitTimeLapsed();
				// Recorded before the submissions, whereas BatchCallable records it after them.
				setActualSubmissionTime(System.currentTimeMillis());
				for (Runnable runnable : runnables) {
					Future<Void> future = completionService.submit(runnable,
							null);
					if (futures == null) {
						futures = new ArrayList<Future<Void>>();
					}
					futures.add(future);
				}
				// Expiry is the current time plus responseWaitTime plus 100 ms, which is 25100 ms
				// later with the default. A plain put replaces any batch already stored under the
				// same millisecond key.
				if (getConfig().responseWaitTime() != -1) {
					expiringBatch.put(System.currentTimeMillis()
							+ getConfig().responseWaitTime() + 100, this);
				}
			}
		} catch (Exception e) {
			// Any exception, including a rejection from the full internal pool, ends the loop
			// early. Futures submitted before it stay in the list and remain cancellable.
			LOG.error(e, "Error while executing runnable: " + runnables);
		}
	}
	private void checkIfSubmitWaitTimeLapsed() throws SubmitTimeoutException {
		if (config.submitWaitTime() == -1) {
			return;
		}
		long lapsedTime = System.currentTimeMillis() - getSubmitTime();
		if (lapsedTime > config.submitWaitTime()) {
			throw new SubmitTimeoutException("Submit wait time has lapsed. Request could not be submitted. " + runnables);
		}
	}

	@Override
	public List<Future<T>> getFutures() throws InterruptedException,
			SubmitTimeoutException {
		return null;
	}
	
	@Override
	public Map<Callable<T>, Future<T>> getFutureMap()
			throws InterruptedException, SubmitTimeoutException {
		return null;
	}


	@Override
	public Future<T> take() throws InterruptedException, SubmitTimeoutException {
		return null;
	}

	@Override
	public Future<T> poll() throws InterruptedException {
		return null;
	}

	@Override
	public Future<T> poll(long timeout, TimeUnit timeUnit)
			throws InterruptedException {
		return null;
	}

	@Override
	public boolean isDone() {
		// Returns true unconditionally, whatever state the submitted runnables are in.
		return true;
	}

	@Override
	List<Future<?>> cancel() {
		// an empty batch submits nothing but is still registered for expiry
		if (futures == null) {
			return new ArrayList<Future<?>>();
		}
		List<Future<?>> cancelledFutures = new ArrayList<Future<?>>(
				futures.size());
		for (Future<?> future : futures) {
			future.cancel(true);
			cancelledFutures.add(future);
		}
		return cancelledFutures;
	}

}
