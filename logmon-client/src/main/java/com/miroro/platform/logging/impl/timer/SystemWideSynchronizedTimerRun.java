/*
 * Does the heartbeat work on each tick of TimerScheduler's timer. While heartbeat logging and log
 * streaming are both enabled, it runs every registered generator, reports slow or failing ones as
 * heartbeats, and runs the metrics collectors. It then runs the tasks in TimerScheduler's map. A
 * volatile inProgress flag makes a tick return at once if it begins before the previous one has
 * finished.
 */
package com.miroro.platform.logging.impl.timer;

import com.miroro.platform.logging.client.heartbeat.Generator;
import com.miroro.platform.logging.client.heartbeat.GeneratorRegistry;
import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.metrics.MetricsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public final class SystemWideSynchronizedTimerRun extends TimerTask {

    /**
     * Milliseconds a generator may take before its duration is reported.
     */
    private final long GENERATOR_EXECUTION_TIME_THRESHOLD = 1000L;
    private volatile boolean inProgress = false;
    
    @Override
    public void run() {
        if (!GlobalLogMonContext.INSTANCE.isHeartbeatLoggingEnabled() || !GlobalLogMonContext.INSTANCE
                .isLogStreamingEnabled()) {
            return;
        }

        // Skip this tick while an earlier run is still active; the finally block clears the flag
        // even when something throws.
        if (inProgress) {
            return;
        }
        inProgress = true;
        try {
            generateV1Metrics();

            for (Map.Entry<String, Runnable> task : TimerScheduler.INSTANCE.getTasks().entrySet()) {
                try {
                    task.getValue().run();
                } catch (Throwable t) {
                    // Each task failure is logged with the task's name and does not stop the loop
                    // over the remaining tasks.
                    InternalLogger.error(InternalLogger.HEARTBEAT_TASK_ERROR, "Exception when running task {0}.", t,
                            task.getKey());
                }
            }
        } finally {
            inProgress = false;
        }
    }
    
    /**
     * Runs all registered generators and reports the ones that failed or took longer than the threshold.
     */
    private void generateV1Metrics() {
        try{
            List<Generator> generators = GeneratorRegistry.getInstance().getRegisteredGenerators();
            
            for (Generator generator: generators) {
                boolean caughtException = false;
                // Start timestamp; on both the normal and the exception path it is turned into
                // elapsed milliseconds.
                long time = System.currentTimeMillis();
                try {
                    generator.generate();
                    time = System.currentTimeMillis() - time;
                } catch (Exception e) {
                    time = System.currentTimeMillis() - time;
                    InternalLogger.error(InternalLogger.HEARTBEAT_TASK_ERROR, e);
                    caughtException = true;
                } finally {
                    // Reports only when needed. A generator that returns after 1500 ms sends
                    // time=1500; one that throws after 20 ms sends only error=1; one that succeeds
                    // in 800 ms sends nothing.
                    if (caughtException || time > GENERATOR_EXECUTION_TIME_THRESHOLD) {
                        List<LogVar<?>> metrics = new ArrayList<LogVar<?>>();
                        if (caughtException) {
                            metrics.add(LogVar.with("error", 1));
                        }
                        if (time > GENERATOR_EXECUTION_TIME_THRESHOLD) {
                            metrics.add(LogVar.with("time", time));
                        }
                        // The heartbeat is keyed by the generator's class name, so each
                        // generator's reports stay separate.
                        HeartBeatLogger.logHeartBeat("LOG", "HB-GEN", generator.getClass().getName(), metrics);
                    }
                }
            }
            // Collectors run once per tick, after all generators; a Throwable from here or from
            // the registry is logged by the outer catch instead of leaving the timer thread.
            MetricsRegistry.getInstance().runCollectors();
        } catch (Throwable e) {
            InternalLogger.error(InternalLogger.HEARTBEAT_TASK_ERROR, "Exception in timer task", e);
        }
    } 
    
}
