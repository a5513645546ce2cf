/*
 * Deprecated counter contract that adds a name to the dimension-tagging and increment operations,
 * exposing one shared factory instance.
 */
package com.miroro.platform.logmon;

/**
 * A simple counter interface.
 */
@Deprecated
public interface MetricsCounter extends MetricsCounterDimension {

    @Deprecated
    static final MetricsFactory Factory = new MetricsFactory();

    @Deprecated
    String getName();
}
