/*
 * Shared state for one submitted batch: the config, the internal executor that runs its tasks, the
 * creation and actual-submission timestamps, and a submitted flag. expiringBatch is the map shared
 * across the executor, keyed by expiry time in milliseconds. Subclasses register themselves in it
 * so that the periodic cancel job calls cancel once that time has passed.
 */
package com.miroro.platform.services.scm.framework.async;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class BatchBase {

	private AsyncBatchExecutorConfig config;
	private long submitTime;
	private long actualSubmissionTime;
	/**
	 * Volatile because the external executor's thread sets it while caller threads poll it in
	 * waitForSubmission.
	 */
	private volatile boolean submitted;
	private ExecutorService internalExecutor;
	protected final Map<Long,BatchBase> expiringBatch;
	
	
	public BatchBase(AsyncBatchExecutorConfig config,
			ExecutorService internalService,Map<Long,BatchBase> expiringBatch) {
		super();
		this.config = config;
		this.internalExecutor = internalService;
		this.expiringBatch=expiringBatch;
	}
	public AsyncBatchExecutorConfig getConfig() {
		return config;
	}
	public void setConfig(AsyncBatchExecutorConfig config) {
		this.config = config;
	}
	public long getSubmitTime() {
		return submitTime;
	}
	public void setSubmitTime(long submitTime) {
		this.submitTime = submitTime;
	}
	
	public long getActualSubmissionTime() {
		return actualSubmissionTime;
	}
	public void setActualSubmissionTime(long actualSubmissionTime) {
		this.actualSubmissionTime = actualSubmissionTime;
	}
	public boolean isSubmitted() {
		return submitted;
	}
	public void setSubmitted(boolean submitted) {
		this.submitted = submitted;
	}
	public ExecutorService getInternalService() {
		return internalExecutor;
	}
	public void setInternalService(ExecutorService internalService) {
		this.internalExecutor = internalService;
	}
	
	/**
	 * Called by the cancel job once the batch's expiry key lies in the past. Cancels the submitted
	 * futures with interruption and returns them.
	 */
	abstract List<Future<?>> cancel();

}
