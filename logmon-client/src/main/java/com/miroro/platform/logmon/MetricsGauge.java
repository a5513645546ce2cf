/*
 * Deprecated gauge contract. The set overloads take an int, long, double or string value for this
 * gauge, while the setGauge overloads take a value under an explicit gauge name and return a
 * gauge, so calls can be chained.
 */
package com.miroro.platform.logmon;

@Deprecated
public interface MetricsGauge {

    @Deprecated
    public void set(int value);

    @Deprecated
    public void set(long value);

    @Deprecated
    public void set(double arg);

    @Deprecated
    public void set(String arg);

    @Deprecated
    public MetricsGauge setGauge(String gaugeName, int value);

    @Deprecated
    public MetricsGauge setGauge(String gaugeName, long value);

    @Deprecated
    public MetricsGauge setGauge(String gaugeName, double value);

    @Deprecated
    public MetricsGauge setGauge(String name, String value);
}
