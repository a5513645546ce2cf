/*
 * Keeps one restartable daemon timer that fires MinuteTimerRun every minute, plus the named task
 * map that run reads on each tick. Callers may add tasks at any time; start builds a fresh Timer
 * and task, stop cancels both, and isRunning records which state it is in.
 */
package com.miroro.platform.logging.impl.timer;

import com.miroro.platform.logging.client.heartbeat.Restartable;
import com.miroro.platform.logmonimpl.LoggingSystemMessages;
import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public enum MinuteTimerScheduler implements Restartable {
	INSTANCE;
	
	public static final String TIMER_NAME = "LOGMON Minute Timer";
	private Timer schedulerTimer = null;
    private MinuteTimerRun run;
    private boolean isRunning = false;
    /**
     * Concurrent map, so tasks can be added while the timer thread iterates it; a second addTask
     * with the same name replaces the earlier task.
     */
    private final Map<String, Runnable> tasks = new ConcurrentHashMap<String, Runnable>();
    
    
    @Override
    public boolean isRunning() {
        return isRunning;
    }

    
    public void addTask(String name, Runnable t) {
    	tasks.put(name, t);
    }
    
    Map<String, Runnable> getTasks() {
    	return tasks;
    }
    
    /**
     * Begin running scheduled tasks.
     */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        // A new Timer is built on every start because a cancelled java.util.Timer cannot schedule
        // again; the daemon flag keeps it from holding the JVM open.
        schedulerTimer = new Timer(MinuteTimerScheduler.TIMER_NAME, true);
        run = new MinuteTimerRun();
        // First run 30000 ms after start (half of ONE_MINUTE), then every 60000 ms.
        schedulerTimer.schedule(run, TimerScheduler.ONE_MINUTE / 2, TimerScheduler.ONE_MINUTE);
        isRunning = true;
        InternalLogger.info(LoggingSystemMessages.MINUTE_TIMER_START, TimerScheduler.ONE_MINUTE);
    }

    /**
     * stop running task
     */
    public synchronized void stop() {
        try {
            if (isRunning()) {
                InternalLogger.info(InternalLogger.TIMER_SCHEDULING, "Stop minute timer.");
                schedulerTimer.cancel();
                schedulerTimer.purge();
                run.cancel();
                isRunning = false;
            }
        } catch (Throwable th) {
            InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "Minute timer shutdown error", th);
        }
    }
    
}
