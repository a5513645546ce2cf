/*
 * Acts as the rejection handler of a ThreadPoolExecutor and counts each task the pool refuses.
 * generate reports the count as the "msg.dropped" heartbeat and then starts a new counter from
 * zero.
 */
package com.miroro.platform.logging.client.heartbeat;

import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logmon.LogVar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is for heartbeat to check the number of message dropped by the Logging threadpool
 */
@Deprecated
public class LogQueueHeartbeatGenerator implements Generator, RejectedExecutionHandler {
	private static AtomicLong numMessagesDroppedByLogQueueExecutor = new AtomicLong(0);
	
	@Override
	@Deprecated
	public void generate() {
		List<LogVar<?>> collectorStats = new ArrayList<LogVar<?>>();		

		collectorStats.add(LogVar.<Long> with(
				"msg.dropped", numMessagesDroppedByLogQueueExecutor.get()));
		HeartBeatLogger.logHeartBeat("LOG", "LQ", "COUNTS", collectorStats);
		
		// Replaces the counter so the next heartbeat counts only rejections made after this one.
		numMessagesDroppedByLogQueueExecutor = new AtomicLong(0);
	}

	@Override
	@Deprecated
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				
		// The rejected task is not run or queued again; its only trace is this count.
		numMessagesDroppedByLogQueueExecutor.incrementAndGet();		
	}

}
