/*
 * Records name/value dimension pairs for a counter and forwards increments, together with the
 * context itself, to theActualCounter. theActualCounter is the object itself unless one is given
 * to the constructor. Each at() call goes through createContext, which here returns the same
 * object, so chained calls add to one list. doInc here only throws, so inc() works only when
 * theActualCounter overrides it.
 */
package com.miroro.platform.logmonimpl.metrics;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.MetricsCounterDimension;

import java.util.ArrayList;

public class MetricsCounterContext implements MetricsCounterDimension {
	MetricsCounterContext theActualCounter;
	
	ArrayList<String[]> dimensions = new ArrayList<String[]>();

	protected MetricsCounterContext() {
		theActualCounter = this;
	}

	public MetricsCounterContext(MetricsCounterContext theImpl) {
		theActualCounter = theImpl;
	}

	protected MetricsCounterContext createContext() {
		return this;
	}

	protected void doInc(int v, MetricsCounterContext ctx) {
		throw new UnsupportedOperationException(
				"internal error: doInc should not be called in child MetricsCounterContext");
	}

	public MetricsCounterDimension at(String dimensionName,
			String dimensionValue) {
		MetricsCounterContext ctx = createContext();
		ctx.dimensions.add(new String[] { dimensionName, dimensionValue });
		return ctx;
	}

	public MetricsCounterDimension at(String dimensionName,
			Number dimensionValue) {
		MetricsCounterContext ctx = createContext();
		ctx.dimensions.add(new String[] { dimensionName,
				dimensionValue == null ? "null" : dimensionValue.toString() });
		return ctx;
	}

	@Override
	public MetricsCounterDimension at(LogVar<?> dimension) {
		MetricsCounterContext ctx = createContext();
		ctx.dimensions.add( new String[]{ dimension.getName(), dimension.getValue().toString() }  );
		return ctx;
	}

	@Override
	public MetricsCounterDimension at(Enum<?> e) {
		MetricsCounterContext ctx = createContext();
		// For an enum constant Color.RED the pair is {"Color", "RED"}.
		ctx.dimensions.add(new String[]{e.getClass().getSimpleName(), e.name()});
		return ctx;
	}

	public void inc() {
		theActualCounter.doInc(1, this);
	}

	public void inc(int v) {
		theActualCounter.doInc(v, this);
	}
	public ArrayList<String[]> getDimensions()
	{
		// Returns the live list, so later at() calls show up in it.
		return dimensions;
	}
}
