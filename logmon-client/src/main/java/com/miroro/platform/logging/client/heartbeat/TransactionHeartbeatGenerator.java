package com.miroro.platform.logging.client.heartbeat;

import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.context.ICallCtx;
import com.miroro.platform.logmonimpl.util.IntegerHistogram;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Aggregates the ended calls per layer and group and logs them as TN heartbeats; also keeps the
 * top-level totals that the OneOps channel reports.
 */
@Deprecated
public class TransactionHeartbeatGenerator implements Generator {

	private static final class CallStats {
		final String layer;
		final String group;
		int count;
		int failures;
		final IntegerHistogram durations = new IntegerHistogram();

		CallStats(String layer, String group) {
			this.layer = layer;
			this.group = group;
		}
	}

	/**
	 * The calls ended since the last heartbeat, keyed by layer and group; swapped on each run.
	 */
	private static final AtomicReference<ConcurrentHashMap<String, CallStats>> calls = new AtomicReference<ConcurrentHashMap<String, CallStats>>(
			new ConcurrentHashMap<String, CallStats>());

	/**
	 * Top-level calls since the last read: hits, summed duration, errors.
	 */
	private static final AtomicLongArray topLevel = new AtomicLongArray(3);

	/**
	 * Counts an ended call; its duration must already be set.
	 */
	public static void logTx(ICallCtx ctx) {
		String key = ctx.getLayer() + "|" + ctx.getGroup();
		ConcurrentHashMap<String, CallStats> map = calls.get();
		CallStats stats = map.get(key);
		if (stats == null) {
			CallStats created = new CallStats(ctx.getLayer(), ctx.getGroup());
			stats = map.putIfAbsent(key, created);
			stats = stats == null ? created : stats;
		}
		boolean failed = ctx.isFailed();
		synchronized (stats) {
			stats.count++;
			if (failed) {
				stats.failures++;
			}
			stats.durations.add(ctx.getDuration());
		}
		if (ctx.getParent() == null || ctx.getParent().isRoot()) {
			topLevel.incrementAndGet(0);
			topLevel.addAndGet(1, ctx.getDuration());
			if (failed) {
				topLevel.incrementAndGet(2);
			}
		}
	}

	/**
	 * @return hits, mean latency in ms and errors of the top-level calls since the last call
	 */
	public static long[] getTopLevelStats() {
		long hits = topLevel.getAndSet(0, 0);
		long duration = topLevel.getAndSet(1, 0);
		long errors = topLevel.getAndSet(2, 0);
		return new long[] { hits, hits == 0 ? 0 : duration / hits, errors };
	}

	@Override
	@Deprecated
	public void generate() {
		ConcurrentHashMap<String, CallStats> map = calls.getAndSet(new ConcurrentHashMap<String, CallStats>());
		for (CallStats stats : map.values()) {
			List<LogVar<?>> values = new ArrayList<LogVar<?>>();
			synchronized (stats) {
				IntegerHistogram.IntHistogramSnapshot durations = stats.durations.makeSnapshot();
				values.add(LogVar.with("cnt", stats.count));
				values.add(LogVar.with("fail", stats.failures));
				values.add(LogVar.with("mean", durations.getMean()));
				values.add(LogVar.with("median", durations.getMedian()));
				values.add(LogVar.with("p5", durations.get5Percentile()));
				values.add(LogVar.with("p95", durations.get95Percentile()));
			}
			HeartBeatLogger.logHeartBeat("TN", stats.layer, stats.group, values);
		}
	}
}
