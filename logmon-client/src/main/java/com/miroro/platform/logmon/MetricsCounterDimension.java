/*
 * Deprecated fluent contract where each at overload accepts a tag as a name with a string or
 * number value, a LogVar or an enum, and returns a dimension handle, so tags can be chained before
 * one of the inc methods records a count.
 */
package com.miroro.platform.logmon;

@Deprecated
public interface MetricsCounterDimension {

    @Deprecated
    public MetricsCounterDimension at(String name, String value);
    @Deprecated
    public MetricsCounterDimension at(String name, Number value);

    @Deprecated
    public MetricsCounterDimension at(LogVar<?> var);

    @Deprecated
    public MetricsCounterDimension at(Enum<?> enm);

    @Deprecated
    public void inc();

    @Deprecated
    public void inc(int val);

}
