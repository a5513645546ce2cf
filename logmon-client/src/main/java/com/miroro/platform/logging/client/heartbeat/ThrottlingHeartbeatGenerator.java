/*
 * Keeps static counters for received messages and for messages dropped by quota, sampling or
 * initialisation. Other code bumps these counters through the static hooks. generate reports them
 * alongside the sampling rate and per-minute quota read from GlobalLogMonContext, then replaces
 * the counters with fresh ones so each heartbeat covers one interval.
 */
package com.miroro.platform.logging.client.heartbeat;

import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class is for heartbeat to check the number of message dropped by 
 * Quota throttling/Sampling
 */
@Deprecated
public class ThrottlingHeartbeatGenerator implements Generator {
	/**
	 * Replaced with a new AtomicLong on each generate rather than zeroed.
	 */
	private static AtomicLong numMessagesDroppedByQuota = new AtomicLong(0);
	private static AtomicLong numMessagesDroppedBySampling = new AtomicLong(0);
	private static AtomicLong numMessages = new AtomicLong(0);
	private static AtomicLong numMessagesDroppedByInit = new AtomicLong(0);
	private static GlobalLogMonContext context = GlobalLogMonContext.INSTANCE;

	
	@Override
	@Deprecated
	public void generate() {
		List<LogVar<?>> collectorStats = new ArrayList<LogVar<?>>();
		
		// Shifts the context's sampling rate right by 12 bits, i.e. divides by 4096 and drops the
		// remainder, e.g. 8192 is sent as 2.
		collectorStats.add(LogVar.<Long> with(
				"sampling.rate", context.getSamplingRate() >> 12));
		collectorStats.add(LogVar.<Long> with(
				"quota.limit", context.getPerMinutebandwidthQuota()));
		collectorStats.add(LogVar.<Long> with(
				"quota.msg.dropped", numMessagesDroppedByQuota.get()));
		collectorStats.add(LogVar.<Long> with(
				"sampling.msg.dropped", numMessagesDroppedBySampling.get()));
		collectorStats.add(LogVar.<Long> with(
				"sampling.msg.received", numMessages.get()));
		
		// "init.msg.dropped" is sent only when positive, and this counter is reset only in that
		// case.
		long dropped = numMessagesDroppedByInit.get();
		if (dropped > 0) {
			collectorStats.add(LogVar.<Long> with(
				"init.msg.dropped", dropped));
			numMessagesDroppedByInit = new AtomicLong(0);
		}
		HeartBeatLogger.logHeartBeat("LOG", "TH", "COUNTS", collectorStats);
		
		// Reset after logging, so the next heartbeat starts from zero for quota, sampling and
		// received counts.
		numMessagesDroppedByQuota = new AtomicLong(0);
		numMessagesDroppedBySampling = new AtomicLong(0);
		numMessages = new AtomicLong(0);
	}

	@Deprecated
	public static void messageDroppedByQuotaLimit( LogMessageSerializer serializer )
	{
		numMessagesDroppedByQuota.incrementAndGet();
	}
	
	@Deprecated
	public static void messageReceived()
	{
		numMessages.incrementAndGet();
	} 
	
	@Deprecated
	public static void messageDroppedBySampling( )
	{
		numMessagesDroppedBySampling.incrementAndGet();
	}
	
	@Deprecated
	public static void messageDroppedByInit()
	{
		numMessagesDroppedByInit.incrementAndGet();
	}
}
