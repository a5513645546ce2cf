package com.miroro.platform.logmonimpl.metrics.v1;

import com.miroro.platform.logmon.MetricsTimer;

/**
 * A timer whose every mark, in milliseconds, is emitted as an EVENT line like a counter
 * increment, charted as a timer.
 */
public final class V1TimerImpl implements MetricsTimer {

	private final String timerName;

	/**
	 * Emits the marks.
	 */
	private final V1CounterImpl emitter;

	private volatile long startTime;

	private volatile long mark;

	public V1TimerImpl(String timerName) {
		this.timerName = timerName;
		this.emitter = new V1CounterImpl(timerName);
	}

	@Override
	public long getMark() {
		return mark;
	}

	@Override
	public void countMark(long markInMillis) {
		mark = markInMillis;
		V1Payload payload = new V1Payload(timerName);
		payload.putMetric(payload.getNamespace(), markInMillis, Stat.CHART_TIMER);
		emitter.flush(payload.toString());
	}

	@Override
	public void startTimer() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * @return the time since startTimer, also counted as a mark
	 */
	@Override
	public long stopTimer() {
		long elapsed = System.currentTimeMillis() - startTime;
		countMark(elapsed);
		return elapsed;
	}
}
