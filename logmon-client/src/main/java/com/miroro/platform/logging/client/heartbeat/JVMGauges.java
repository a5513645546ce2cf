/*
 * Static collector methods that copy JVM memory, thread, GC and load-average figures into a
 * MetricsGaugeCollector. Each method is tagged with its gauge family name. The MXBeans are fetched
 * once when the class loads and are shared by every call. Values are read fresh on each call and
 * are not differenced.
 */
package com.miroro.platform.logging.client.heartbeat;

import com.miroro.platform.logmon.MetricsGaugeCollector;
import com.miroro.platform.logmon.MetricsGaugeFamily;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

import javax.management.MBeanServer;

/**
 * This collector provides a cleaner way to extract the heart-beat metrics 
 * emitted by the {@link JVMHeartbeatGenerator} class.
 * 
 * It exposes convenience methods which fill the 
 * {@link MetricsGaugeCollector} collector directly.
 */
@Deprecated
public class JVMGauges
{
    /**
     * Looked up once at class load; every collect method reads from these shared beans.
     */
    static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

    static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    static final MBeanServer beanServer = ManagementFactory
            .getPlatformMBeanServer();

    static final List<GarbageCollectorMXBean> gcBeans = ManagementFactory
            .getGarbageCollectorMXBeans();

    static final OperatingSystemMXBean osBean = ManagementFactory
            .getOperatingSystemMXBean();

    /**
     * Private constructor: the class offers only static methods.
     */
    private JVMGauges()
    {
    };

    @MetricsGaugeFamily("JVM.HEAP.jvs_hs")
    @Deprecated
    public static void collectHeap(MetricsGaugeCollector ctr)
    {
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        ctr.setGauge("use", heapUsage.getUsed());
        ctr.setGauge("cmt", heapUsage.getCommitted());
        // MemoryUsage reports -1 for the maximum when no limit is defined, and that value is
        // passed on as is.
        ctr.setGauge("mx", heapUsage.getMax());
    }

    @MetricsGaugeFamily("JVM.NON_HEAP.jvs_nhs")
    @Deprecated
    public static void collectNonHeap(MetricsGaugeCollector ctr)
    {
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
        ctr.setGauge("use", nonHeapUsage.getUsed());
        ctr.setGauge("cmt", nonHeapUsage.getCommitted());
        ctr.setGauge("mx", nonHeapUsage.getMax());

    }

    @MetricsGaugeFamily("JVM.THREAD.jvts")
    @Deprecated
    public static void collectThread(MetricsGaugeCollector ctr)
    {

        ctr.setGauge("ac", threadBean.getThreadCount());
        ctr.setGauge("dn", threadBean.getDaemonThreadCount());

        // findDeadlockedThreads returns null when no threads are deadlocked, which is mapped to 0.
        // The "dl" and "mdl" gauges are set only when the count is nonzero, so a missing gauge
        // means zero.
        int deadLockedThreadsCount = threadBean.findDeadlockedThreads() == null ? 0
                : threadBean.findDeadlockedThreads().length;
        if (deadLockedThreadsCount != 0)
            ctr.setGauge("dl", deadLockedThreadsCount);
        int monitorDeadLockedThreadsCount = threadBean
                .findMonitorDeadlockedThreads() == null ? 0 : threadBean
                .findMonitorDeadlockedThreads().length;
        if (monitorDeadLockedThreadsCount != 0)
            ctr.setGauge("mdl", monitorDeadLockedThreadsCount);

    }

    @MetricsGaugeFamily("JVM.GC.jvgc")
    @Deprecated
    public static void collectGC(MetricsGaugeCollector ctr)
    {
        for (GarbageCollectorMXBean gcBean : gcBeans)
        {
            // One group per collector name. Count and time are the bean's running totals since JVM
            // start, not per-interval deltas.
            ctr.group(gcBean.getName()).setGauge("cnt",
                    gcBean.getCollectionCount())
                    .setGauge("tm", gcBean.getCollectionTime());
        }
    }

    @MetricsGaugeFamily("JVM.OS.oss.slavg")
    @Deprecated
    public static void collectLoadAv(MetricsGaugeCollector ctr)
    {
        // getSystemLoadAverage returns a negative value when the platform cannot supply it, and
        // that value is set as is.
        ctr.set(osBean.getSystemLoadAverage());
    }
}
