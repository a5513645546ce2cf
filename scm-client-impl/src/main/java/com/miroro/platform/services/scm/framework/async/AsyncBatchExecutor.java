package com.miroro.platform.services.scm.framework.async;

import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class to handle batch execution of your requests. It is Thread safe and can
 * handle multiple Callables and Runnables, in parallel.
 * 
 * It allows control over behavior on both batch submission to batch execution
 * and while collecting responses. Depending upon amount of requests to be
 * processed and your application requirements, optimal results can be obtained
 * by tweaking configuration. Default configuration is provided which can be
 * used when starting.
 * 
 * On batch submission, there are fundamentally two possible action:
 * <ul>
 * <li>
 * Process requests in parallel where async framework simply adds your request
 * to internal thread pool executor and return immediately. However, when
 * thread pool reaches maximum capacity, submitted requests are on hold till at
 * least one thread frees up. In some cases, it might be helpful to control
 * wait on submission process by providing a timeout <b>submitWaitTime</b>. If
 * the request cannot be submitted for execution till submitWaitTime, the
 * Callable/Runnable is not submitted and a SubmitTimeoutException is raised.
 * 
 * Note that some requests might get executed even when async framework is
 * demanding submitTimeoutException. The latter is due to fact that submission
 * and execution are on separate thread and thus asynchronous.
 * </li>
 * 
 * <li>
 * Process requests only after all requests in a batch can run concurrently. It
 * is useful specially when have depending requests. Basically, when you provide
 * list of request to be executed, async framework checks if amount of
 * callables/runnables can be executed immediately based on thread pool status.
 *  If threads are available to accommodate all callables/runnables, then all
 * are added to thread pool together. If there is not enough space to
 * accommodate all callables/runnables, then async framework continues to check
 * status of thread pool cyclicly till enough threads are free to add all
 * Callables/runnables within submitWaitTime. If it fails to do so, async
 * framework raises a SubmitTimeoutException. This policy is helpful where your
 * requirement demands a set of requests to be processed together. It also helps
 * in avoiding load on target service provider.
 * 
 * Despite the fact that, you have submitted batch request with ALL_OR_NONE
 * policy, batch should be cancelled if the response are not ready within
 * <b>responseWaitTime</b>
 * </li>
 * </ul>
 * 
 * On a successful batch submission, you might obtain <b>Batch object</b>. This
 * object provide methods to obtain futures associated with each
 * Callable. Following functionality is provided:
 * <ul>
 * <li>Immediately returns, with a future, as soon it is available. Even if some
 * of your Callables in batch have not started processing.</li>
 * <li>Blocks till all Callables are submitted, and returns all
 * futures.</li>
 * <li>For TAKE method, SubmitTimeoutException is thrown if request
 * submission timed out for asynchronous processing</li>
 * <li>Blocks till at least one Callable is processed, and returns
 * first available future.</li>
 * 
 * <li>For TAKE,POLL: check <b>responseWaitTime</b> before calling, as batch gets
 * cancelled if response is not available for consumption before timeout</li>
 * <li>For POLL: use <b>isDone()</b> method to check if all batches are processed
 * or get cancelled.</li>
 * </ul>
 * 
 * Misc points to note:
 * <ul>
 * <li> -1 submitWaitTime or responseWaitTime implies unbounded wait till
 * your request fails or succeed.</li>
 * <li>Framework, internally, creates a ScheduledExecutor named cancel-xxx
 * which is used to schedule cancellation of request</li>
 * <li>AsyncBatchExecutor.shutDown needs to be invoked when application
 * finishes, or using <b>AsyncBatchExecutorShutdownListener</b> as lifecycle
 * listener to web.xml if working in a servlet environment</li>
 * <li>Do not modify the configuration once it has been passed to an executor,
 * as it is locked and framework will throw ConfigLockedException.</li>
 * <li>Despite its name, this class can be used for batch submission even
 * through your application is not running in multithreaded mode</li>
 * 
 * </ul>
 */
public final class AsyncBatchExecutor {
	private static final Logger LOG = LoggerFactory.getLogger(AsyncBatchExecutor.class);
	// External threadpool
	private static final int CORE_THREAD_POOL_SIZE = 1;
	/**
	 * A single external thread makes batches reach the internal pool one at a time, in the order
	 * they were queued.
	 */
	private static final int MAX_THREAD_POOL_SIZE = 1;
	/**
	 * Milliseconds. Core size equals max size in both pools, so this timeout never removes a
	 * thread.
	 */
	private static final int KEEP_ALIVE_TIME = 1;
	/**
	 * Expired batches are found by polling once a second, so cancellation can happen up to this
	 * long after expiry.
	 */
	private static final int CANCEL_BATCH_JOB_INTERVAL_IN_SECS=1;

	/**
	 * Shared by all instances and read by the shutdown listener. Each constructor appends its
	 * instance.
	 */
	private static List<AsyncBatchExecutor> allExecutors = new ArrayList<AsyncBatchExecutor>();

	private ExecutorService externalExecutor;
	private ExecutorService internalExecutor;

	/**
	 * Keyed by absolute expiry time in epoch milliseconds, one batch per key.
	 */
	private final Map<Long,BatchBase> expiringBatch=new ConcurrentHashMap<Long,BatchBase>();
	/**
	 * Null when responseWaitTime is -1. Batches are then never registered for expiry.
	 */
	private final ScheduledExecutorService cancelBatchService; 
	
	private AsyncBatchExecutorConfig config;
	private AtomicBoolean shutdown = new AtomicBoolean(false);

	public AsyncBatchExecutor() {
		this(AsyncBatchExecutorConfig.getDefaultConfig());
	}

	/**
	 * Locks the given config, so any later setter call on it throws ConfigLockedException.
	 */
	public AsyncBatchExecutor(AsyncBatchExecutorConfig config) {
		super();

		this.config = config;
		//lock the config, it will henceforth be readonly
		config.locked = true;
		/**
		 * External thread pool executor with custom rejection handler.
		 * Allowing only one thread to add requests to keep track of batch
		 * correctly.
		 */
		externalExecutor = new ThreadPoolExecutor(CORE_THREAD_POOL_SIZE,
				MAX_THREAD_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(config.queueSize()),
				new AsyncThreadFactory(config.threadPoolPrefix(), config.daemon()),
				new RejectedExecutionHandler() {

					// Reached when the external queue of queueSize entries is full, or after
					// shutdown. The exception propagates out of the submit method to its caller.
					@Override
					public void rejectedExecution(Runnable r,
							ThreadPoolExecutor executor) {
						LOG.error("ThreadingFramework: Request rejected: {}", r);
						executor.remove(r);
						throw new RejectedExecutionException("Task " + r.toString()
								+ " rejected from " + executor.toString());
					}
				});
		/**
		 * This is internal thread pool where all threads are responsible for
		 * processing.
		 */
		internalExecutor = new ThreadPoolExecutor(config.threadPoolSize(),
				config.threadPoolSize(), KEEP_ALIVE_TIME,
				TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(config.queueSize()),
				new AsyncThreadFactory(config.threadPoolPrefix()+"-internal", true));
		
		
		
		// Only a bounded response wait needs the cancel scheduler.
		if(config.responseWaitTime()!=-1){
			cancelBatchService= Executors.newSingleThreadScheduledExecutor(new AsyncThreadFactory(config.threadPoolPrefix()+"-cancel", true));
			CancelBatchJob cancelJob =new CancelBatchJob();
			// The first run is immediate, then one run every CANCEL_BATCH_JOB_INTERVAL_IN_SECS
			// seconds.
			cancelBatchService.scheduleAtFixedRate(cancelJob, 0, CANCEL_BATCH_JOB_INTERVAL_IN_SECS, TimeUnit.SECONDS);
		}
		else{
			cancelBatchService=null;
		}
		//add instance to list, for shutdown purpose.
		allExecutors.add(this);
	}

	
	/**
	 * @param callable
	 *            To be executed.
	 * 
	 * @return Object of Callable batch, on which POLL or TAKE can be done.
	 */
	public <T> Batch<T> submitCallable(Callable<T> callable) {
		// Wrapped as a one-element batch, so no ALL_OR_NONE size check is made on this path.
		List<Callable<T>> callables = new ArrayList<Callable<T>>();
		callables.add(callable);
		BatchCallable<T> sr = new BatchCallable<T>(callables, internalExecutor, config, expiringBatch);
		
		// The external thread submits to the internal pool later, so the returned batch may not
		// yet hold any futures.
		externalExecutor.submit(sr);
		// Rejected in case externalExecutor queue is full
		return sr;
	}

	/**
	 * @param callables
	 *            to be executed.
	 * @return Object of Callable batch, on which POLL or TAKE can be done.
	 * @throws BatchSizeExceededException when ALL_OR_NONE policy applies and
	 *             the batch is larger than the thread pool size
	 */
	public <T> Batch<T> submitCallable(List<? extends Callable<T>> callables) throws BatchSizeExceededException {

		// A larger ALL_OR_NONE batch could never find enough free threads. It would spin until
		// submitWaitTime lapses, so it is rejected up front. For example, a pool of 3 and a batch
		// of 4 throws here.
		if (config.batchExecutionPolicy().equals(BatchExecutionPolicy.ALL_OR_NONE) && callables.size() > config.threadPoolSize()) {
			throw new BatchSizeExceededException("Batch size: " + callables.size() + " exceeded the core thread pool size: " + config.threadPoolSize() + " for ALL_OR_NONE batch policy");
		}
		BatchCallable<T> sr = new BatchCallable<T>(callables, internalExecutor, config, expiringBatch);
		
		externalExecutor.submit(sr);
		// Rejected in case externalExecutor queue is full
		return sr;
	}

	/**
	 * @param runnable
	 *            to be executed.
	 * @return Batch object for the submitted runnable.
	 */
	public <T> Batch<T> submitRunnable(Runnable runnable) {
		List<Runnable> runnables = new ArrayList<Runnable>();
		runnables.add(runnable);
		BatchRunnable<T> batchRunnable = new BatchRunnable<T>(runnables, internalExecutor, config, expiringBatch);
		
		externalExecutor.submit(batchRunnable);
		// Rejected in case externalExecutor queue is full
		return batchRunnable;
	}

	/**
	 * @param runnables
	 *            to be executed.
	 * @return Batch object for the submitted runnables.
	 * @throws BatchSizeExceededException when ALL_OR_NONE policy applies and
	 *             the batch is larger than the thread pool size
	 */
	public <T> Batch<T> submitRunnable(List<? extends Runnable> runnables) throws BatchSizeExceededException {
		// Same size guard as for callables, although BatchRunnable.run itself never waits for free
		// threads.
		if (config.batchExecutionPolicy().equals(BatchExecutionPolicy.ALL_OR_NONE) && runnables.size() > config.threadPoolSize()) {
			throw new BatchSizeExceededException("Batch size: " + runnables.size() + " exceeded the core thread pool size: " + config.threadPoolSize() + " for ALL_OR_NONE batch policy");
		}
		BatchRunnable<T> batchRunnable = new BatchRunnable<T>(runnables, internalExecutor, config, expiringBatch);
		
		externalExecutor.submit(batchRunnable);
		// Rejected in case externalExecutor queue is full
		return batchRunnable;
	}

	/**
	 *Tries to initiate shutdown for all internal executors used by this instance.
	 */
	public void shutdown() {
		LOG.info("Shutting down executors: {} and {}", externalExecutor, internalExecutor);
		if (externalExecutor != null) {
			// shutdownNow interrupts running tasks and discards queued ones rather than running
			// them.
			externalExecutor.shutdownNow();
		}
		if (internalExecutor != null) {
			internalExecutor.shutdownNow();
		}
		if(cancelBatchService!=null){
			cancelBatchService.shutdownNow();
		}
		// Set last, so isShutDown can still report false while the executors are already stopping.
		shutdown.set(true);
	}

	/**
	 *@return true if executor has been shutdown.
	 */
	public boolean isShutDown() {
		return shutdown.get();
	}

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public static List<AsyncBatchExecutor> getAllExecutors() {
		return allExecutors;
	}

	public AsyncBatchExecutorConfig getConfig() {
		return config;
	}


	/**
	 * Cancels every registered batch whose expiry key is already past, then removes it from the
	 * map.
	 */
	private class CancelBatchJob implements Runnable {
		@Override
		public void run() {
			// The catch matters: an exception escaping a scheduleAtFixedRate task suppresses all
			// later runs, which would end all further cancellation.
			try {
				// ConcurrentHashMap iteration tolerates concurrent puts and the removal below
				// without ConcurrentModificationException.
				for(Map.Entry<Long, BatchBase> entry:expiringBatch.entrySet() ){
					if(entry.getKey() < System.currentTimeMillis()){
						BatchBase batch=entry.getValue();
						// cancel(true) interrupts tasks that are still running. Futures that have
						// already completed are unaffected.
						batch.cancel();
						expiringBatch.remove(entry.getKey());
						LOG.debug("AsyncBatchExecutor: expiry date set is: {}, expired batch: {} is cancelled at: {}",entry.getKey(), batch, System.currentTimeMillis());
					}
				}
				
			} catch (Exception e) {
				LOG.error(e,"Exception thrown during batch cancellation");
			}
		}
	}
}
