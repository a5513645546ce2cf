/*
 * Deprecated gauge that also has a name and can be scoped by a group and dimension tags; group and
 * each at overload return the collector type, so calls can be chained before the inherited set
 * methods.
 */
package com.miroro.platform.logmon;

@Deprecated
public interface MetricsGaugeCollector extends MetricsGauge{

    @Deprecated
    public String getName();
    @Deprecated
    public MetricsGaugeCollector group(String group);
    @Deprecated
    public MetricsGaugeCollector at(String name, String value);
    @Deprecated
    public MetricsGaugeCollector at(String name, Number value);
    @Deprecated
    public MetricsGaugeCollector at(LogVar<?> var);
    @Deprecated
    public MetricsGaugeCollector at(Enum<?> enm);
}
