/*
 * Runs on each tick of the minute timer: first the global context's periodic housekeeping, then
 * every task registered with MinuteTimerScheduler, in the map's iteration order.
 */
package com.miroro.platform.logging.impl.timer;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.util.Map;
import java.util.TimerTask;

public final class MinuteTimerRun extends TimerTask {
    
    @Override
    public void run() {
        GlobalLogMonContext.INSTANCE.doPeriodicHouseKeeping();
        for (Map.Entry<String, Runnable> task : MinuteTimerScheduler.INSTANCE.getTasks().entrySet()) {
            try {
                task.getValue().run();
            } catch (Throwable t) {
                // A Throwable from one task is logged under its name and swallowed, so the
                // remaining tasks still run on this tick.
                InternalLogger.error(InternalLogger.HEARTBEAT_TASK_ERROR, "Exception when running task {0}.", t, task.getKey());
            }
        }
    }

}
