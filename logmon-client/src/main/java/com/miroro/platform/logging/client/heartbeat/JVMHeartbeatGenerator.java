/*
 * Reads JVM memory, thread, GC and OS figures from the platform MXBeans on each generate call. It
 * logs them as separate "JVM" heartbeats: HEAP, NON_HEAP, THREAD, one GC heartbeat per collector,
 * and OS. All values are sent as strings in a fresh map per heartbeat. GC time and count are
 * reported as deltas from the previous generate call on the same instance, tracked in deltaHelper.
 * OS figures are sent only when the platform bean is the com.sun subtype.
 */
package com.miroro.platform.logging.client.heartbeat;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.UnixOperatingSystemMXBean;
import com.miroro.platform.logging.client.type.HeartBeatLogger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;

/**
 * The {@link JVMHeartbeatGenerator} can be used to create a heartbeat for the JVM.
 */
@Deprecated
public class JVMHeartbeatGenerator implements Generator {
	MemoryMXBean memoryBean = null;
	ThreadMXBean threadBean = null;
	MBeanServer beanServer = null;
	List<GarbageCollectorMXBean> gcBeans = null;
	/**
	 * Stays null when the platform OS bean is not the com.sun subtype, and generate then skips the
	 * OS heartbeat.
	 */
	OperatingSystemMXBean sunOsBean = null;

	/**
	 * Maps each GC name to {time, count} from the previous generate call. It is a plain HashMap,
	 * so calls are expected one at a time.
	 */
	private final Map<String, long[]> deltaHelper = new HashMap<String, long[]>();
	
	@Deprecated
	public JVMHeartbeatGenerator(){
		memoryBean = ManagementFactory.getMemoryMXBean();
		threadBean = ManagementFactory.getThreadMXBean();
		beanServer = ManagementFactory.getPlatformMBeanServer();
		gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
		java.lang.management.OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
		if(osBean instanceof OperatingSystemMXBean)
			sunOsBean = (OperatingSystemMXBean)osBean;
	}

	@Override
	@Deprecated
	public void generate() {
		MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
		MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
		// A null result means no deadlock and becomes 0. Unlike JVMGauges, "dl" and "mdl" are
		// always sent, zero included.
		int deadLockedThreadsCount = threadBean.findDeadlockedThreads() == null ? 0:threadBean.findDeadlockedThreads().length;
		int monitorDeadLockedThreadsCount = threadBean.findMonitorDeadlockedThreads() == null ? 0:threadBean.findMonitorDeadlockedThreads().length;
		int threadCount = threadBean.getThreadCount();
		int daemonThreadCount = threadBean.getDaemonThreadCount();
		Map<String, String> heartbeatMap = new HashMap<String, String>();

		// Memory items
		heartbeatMap.put("jvs_hs.use", String.valueOf(heapUsage.getUsed()));
		heartbeatMap.put("jvs_hs.cmt", String.valueOf(heapUsage.getCommitted()));
		heartbeatMap.put("jvs_hs.mx", String.valueOf(heapUsage.getMax()));
		HeartBeatLogger.logHeartBeat("JVM", "HEAP", "HEAP", heartbeatMap);
		
		// A new map for each heartbeat, so each logHeartBeat call receives its own entries.
		heartbeatMap = new HashMap<String, String>();
		heartbeatMap.put("jvs_nhs.use", String.valueOf(nonHeapUsage.getUsed()));
		heartbeatMap.put("jvs_nhs.cmt", String.valueOf(nonHeapUsage.getCommitted()));
		heartbeatMap.put("jvs_nhs.mx", String.valueOf(nonHeapUsage.getMax()));
		HeartBeatLogger.logHeartBeat("JVM", "NON_HEAP", "NON_HEAP", heartbeatMap);

		// Thread items
		heartbeatMap = new HashMap<String, String>();
		heartbeatMap.put("jvts.ac", String.valueOf(threadCount));
		heartbeatMap.put("jvts.dn", String.valueOf(daemonThreadCount));
		heartbeatMap.put("jvts.dl", String.valueOf(deadLockedThreadsCount));
		heartbeatMap.put("jvts.mdl", String.valueOf(monitorDeadLockedThreadsCount));
		HeartBeatLogger.logHeartBeat("JVM", "THREAD", "THREAD", heartbeatMap);
		
		//GC items
		for (GarbageCollectorMXBean gcBean : gcBeans) {
			heartbeatMap = new HashMap<String, String>();

			long ccount = gcBean.getCollectionCount();
			long time = gcBean.getCollectionTime();
			// The first call for a collector starts from {0, 0}, so its first delta equals the
			// running total.
			long[] previous = this.deltaHelper.get(gcBean.getName());
			if (previous == null) {
				previous = new long[]{0,0};
				this.deltaHelper.put(gcBean.getName(), previous);
			}
			// Example: with time 120 and count 4 on the first call, this sends tm 120 and cnt 4.
			// If the next call reads 150 and 5, it sends tm 30 and cnt 1.
			heartbeatMap.put("jvgc.tm", String.valueOf(time - previous[0]));
			heartbeatMap.put("jvgc.cnt", String.valueOf(ccount - previous[1]));
			
			// Stores the current totals for the next call; index 0 holds time and index 1 holds
			// count.
			previous[0] = time;
			previous[1] = ccount;
			
			HeartBeatLogger.logHeartBeat("JVM", "GC", gcBean.getName(),
					heartbeatMap);
		}
		
		// OS - specific items
		if (sunOsBean != null) {
			heartbeatMap = new HashMap<String, String>();
			heartbeatMap.put("oss.fpm", String.valueOf(sunOsBean
					.getFreePhysicalMemorySize()));
			heartbeatMap.put("oss.fss",
					String.valueOf(sunOsBean.getFreeSwapSpaceSize()));
			heartbeatMap.put("oss.slavg",
					String.valueOf(sunOsBean.getSystemLoadAverage()));
			// Open file descriptors are added only on Unix-type beans.
			if (sunOsBean instanceof UnixOperatingSystemMXBean) {
				UnixOperatingSystemMXBean unixOsBean = ((UnixOperatingSystemMXBean) sunOsBean);
				heartbeatMap.put("oss.ofd", String.valueOf(unixOsBean
						.getOpenFileDescriptorCount()));
			}
			HeartBeatLogger.logHeartBeat("JVM", "OS", "OS", heartbeatMap);
		}
	}

}
