/*
 * Deprecated timer contract with a shared factory: start and stop a timer, record a mark measured
 * elsewhere in milliseconds, and read the mark back.
 */
package com.miroro.platform.logmon;

@Deprecated
public interface MetricsTimer {

    @Deprecated
    static final MetricsFactory Factory = new MetricsFactory();

    @Deprecated
    public long getMark();

    @Deprecated
    public void countMark(long markInMillis);

    @Deprecated
    public void startTimer();

    @Deprecated
    public long stopTimer();
}
