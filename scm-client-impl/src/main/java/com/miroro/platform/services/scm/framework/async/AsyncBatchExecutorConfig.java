package com.miroro.platform.services.scm.framework.async;

/**
 * It provides configuration for {@link AsyncBatchExecutor}. It allows
 * configuring internal thread pool size and other thread pool properties. Be
 * aware that both internal and external executors of {@link AsyncBatchExecutor}
 * are configured using one instance of configuration. Hence both use same
 * queue size. Although, external executor is configured with one thread.
 * 
 * It also allows configuring timeout on {@link Batch#take()} submission using
 * <b>submitWaitTime</b> property. Note that {@link Batch#take()} will throw
 * {@link SubmitTimeoutException} if submitTimeout is lapsed during request
 * submission.
 * 
 */
public class AsyncBatchExecutorConfig {
	/**
	 * Capacity of both the external and the internal work queue.
	 */
	private int queueSize = 100;
	/**
	 * Core and max size of the internal pool. Also the largest batch allowed under ALL_OR_NONE.
	 */
	private int threadPoolSize = 3;
	/**
	 * Milliseconds measured from batch creation. -1 waits without limit.
	 */
	private long submitWaitTime = 5000;
	/**
	 * Milliseconds measured from actual submission until the batch is cancelled. -1 disables
	 * cancellation and the cancel scheduler.
	 */
	private long responseWaitTime = 25000;
	private BatchExecutionPolicy batchExecutionPolicy = BatchExecutionPolicy.AS_AND_WHEN_AVAILABLE;
	private String threadPoolPrefix = "async";
	private boolean daemon = false;
	/**
	 * Package-private. Set by the AsyncBatchExecutor constructor and never cleared by these
	 * setters.
	 */
	boolean locked = false;

	/**
	 * Private, so instances come only from getDefaultConfig. Each call yields a fresh, unlocked
	 * config.
	 */
	private AsyncBatchExecutorConfig() {
		super();
	}


	public static AsyncBatchExecutorConfig getDefaultConfig() {
		return new AsyncBatchExecutorConfig();
	}


	public long submitWaitTime() {
		return submitWaitTime;
	}


	public long responseWaitTime() {
		return responseWaitTime;
	}


	public BatchExecutionPolicy batchExecutionPolicy() {
		return batchExecutionPolicy;
	}


	public int queueSize() {
		return queueSize;
	}


	public int threadPoolSize() {
		return threadPoolSize;
	}


	public String threadPoolPrefix() {
		return threadPoolPrefix;
	}


	public boolean daemon() {
		return daemon;
	}


	public AsyncBatchExecutorConfig submitWaitTime(long submitWaitTime) {
		isConfigLocked();
		this.submitWaitTime = submitWaitTime;
		return this;
	}


	public AsyncBatchExecutorConfig responseWaitTime(long responseWaitTime) {
		isConfigLocked();
		this.responseWaitTime = responseWaitTime;
		return this;
	}


	public AsyncBatchExecutorConfig batchExecutionPolicy(BatchExecutionPolicy batchExecutionPolicy) {
		isConfigLocked();
		this.batchExecutionPolicy = batchExecutionPolicy;
		return this;
	}


	public AsyncBatchExecutorConfig queueSize(int queueSize) {
		isConfigLocked();
		this.queueSize = queueSize;
		return this;
	}


	public AsyncBatchExecutorConfig threadPoolSize(int threadPoolSize) {
		isConfigLocked();
		this.threadPoolSize = threadPoolSize;
		return this;
	}


	public AsyncBatchExecutorConfig threadPoolPrefix(String threadPoolPrefix) {
		isConfigLocked();
		this.threadPoolPrefix = threadPoolPrefix;
		return this;
	}


	public AsyncBatchExecutorConfig daemon(boolean daemon) {
		isConfigLocked();
		this.daemon = daemon;
		return this;
	}


	/**
	 * Throws rather than returning true. The setters ignore the result.
	 */
	private boolean isConfigLocked() {
		if (locked) {
			throw new ConfigLockedException("Config is locked, cannot be updated");
		}
		return false;
	}

}
