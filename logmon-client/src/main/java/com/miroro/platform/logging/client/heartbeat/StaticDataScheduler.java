package com.miroro.platform.logging.client.heartbeat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a scheduler for running tasks on the thread pool so that static data can be loaded in regular intervals.
 */
@Deprecated
public class StaticDataScheduler {
	private static final String threadPrefix = StaticDataScheduler.class.getSimpleName();
	private static final AtomicInteger count = new AtomicInteger(0);
	/**
	 * Two threads named "StaticDataScheduler-1", "-2" and so on. The counter is static, so numbers
	 * keep rising across instances.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			int counter = count.incrementAndGet();
			return new Thread(r, threadPrefix + "-" + counter);
		}
	});;


	private static final int TWENTY = 20;

	@Deprecated
	public void tomcatStatisticsCollector() {
		Runnable configure = new Runnable() {
			public void run() {
				collectTomcatStats();
			}
			private void collectTomcatStats() {

                // A new generator is created on every run, so no state carries over between runs.
                TomcatHeartbeatGenerator heartbeat = new TomcatHeartbeatGenerator();
				heartbeat.generate();
			}
		};
		// start heartbeat after twenty seconds and repeat it every twenty seconds
		scheduler.scheduleAtFixedRate(configure, TWENTY, TWENTY, TimeUnit.SECONDS);	

	}

	@Deprecated
	public void close() {
		// shutdownNow cancels the repeating task and interrupts a running one. The scheduler
		// cannot be reused afterwards.
		scheduler.shutdownNow();
	}

}
