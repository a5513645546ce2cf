package com.miroro.platform.logmonimpl.metrics.v1;

import com.miroro.platform.logmon.MetricsCounter;
import com.miroro.platform.logmonimpl.LogManager;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;
import com.miroro.platform.logmonimpl.metrics.MetricsCounterContext;

public final class V1CounterImpl extends MetricsCounterContext implements MetricsCounter {
	
	private final String counterName;
	
	public V1CounterImpl(String counterName) {
		this.counterName = counterName;
	}
	
	@Override
	protected MetricsCounterContext createContext() {
		return new MetricsCounterContext(this);
	}
	
	public String getName() {
		return this.counterName;
	}

	/**
	 * Synchronized on this counter, so concurrent increments build and hand off their messages one
	 * at a time. Timers emit their marks through it as well.
	 */
	synchronized void flush(String payloadAsString) {
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		
		// Returning here means no message is built while logging is off.
		if (builder.isLoggingDisabled()) {
			return;
		}
		// Do required preprocessing steps for actual logging
		builder.setV1Event();
		builder.getPayload().setMsg(payloadAsString);
		builder.buildMessageContext();
		// Do diagnostic and logging steps
		LogManager.handleLogging(builder);
		
	}
	
	@Override
	protected void doInc(int currentValue, MetricsCounterContext ctx) {
		// A new payload is built per increment. The metric is keyed by the counter name, which is
		// also the payload namespace.
		V1Payload payload = new V1Payload(this.counterName);

		payload.putMetric(payload.getNamespace(), currentValue, Stat.CHART_COUNTER);
		
		// Each dimension array needs at least two elements. A dimension named like the counter
		// replaces the metric entry, because entries are keyed by name.
		for (String dimensions[] : ctx.getDimensions()) {
			payload.putDimension(dimensions[0], dimensions[1]);
		}
		
		flush(payload.toString());
	}
}
