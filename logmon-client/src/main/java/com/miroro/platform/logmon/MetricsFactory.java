/*
 * Deprecated entry point for metrics, with two halves. Static methods add or remove gauge
 * providers, given either as objects or as classes, in one shared MetricsRegistry. Instance
 * methods build named counters and timers from the v1 implementations, each call returning a new
 * object.
 */
package com.miroro.platform.logmon;

import com.miroro.platform.logmonimpl.metrics.MetricsRegistry;
import com.miroro.platform.logmonimpl.metrics.v1.V1CounterImpl;
import com.miroro.platform.logmonimpl.metrics.v1.V1TimerImpl;

@Deprecated
public class MetricsFactory {

    /**
     * Fetched once when the class initializes, so every static register, unregister and removeAll
     * call acts on this same registry instance.
     */
    @Deprecated
    static MetricsRegistry registry = MetricsRegistry.getInstance();

    @Deprecated
    public static void registerGaugeProvider(Object obj) {
        registry.add(obj);
    }

    @Deprecated
    public static void unregisterGaugeProvider(Object obj) {
        registry.remove(obj);
    }

    @Deprecated
    public static void registerGaugeProvider(Class<?> obj) {
        registry.add(obj);
    }

    @Deprecated
    public static void unregisterGaugeProvider(Class<?> obj) {
        registry.remove(obj);
    }

    @Deprecated
    public MetricsCounter createCounter(String name) {
        return new V1CounterImpl(name);
    }


    @Deprecated
    public MetricsTimer createTimer(String name) {
        return new V1TimerImpl(name);
    }


    /**
     * Package-private; calls removeAll on the shared registry, which affects providers registered
     * by every caller of this class.
     */
    @Deprecated
    static void removeAllMetrics() {
        registry.removeAll();
    }

    @Deprecated
    void remove(MetricsCounter counter) {

    }

    @Deprecated
    void remove(MetricsTimer timer) {

    }
}
