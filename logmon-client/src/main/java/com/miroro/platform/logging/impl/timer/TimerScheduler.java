/*
 * Owns the restartable daemon timer that drives SystemWideSynchronizedTimerRun once a minute, and
 * the named task map that run reads. When the enum is initialized, it registers the five built-in
 * heartbeat generators. start either aligns the first run to the next whole wall-clock minute, so
 * processes started at different times still fire on the same minute boundary, or waits a full
 * minute. stop cancels the timer and its task, so a later start builds new ones.
 */
package com.miroro.platform.logging.impl.timer;

import com.miroro.platform.logging.client.heartbeat.ExceptionHeartbeatGenerator;
import com.miroro.platform.logging.client.heartbeat.GeneratorRegistry;
import com.miroro.platform.logging.client.heartbeat.JVMHeartbeatGenerator;
import com.miroro.platform.logging.client.heartbeat.LogQueueHeartbeatGenerator;
import com.miroro.platform.logging.client.heartbeat.Restartable;
import com.miroro.platform.logging.client.heartbeat.ThrottlingHeartbeatGenerator;
import com.miroro.platform.logging.client.heartbeat.TransactionHeartbeatGenerator;
import com.miroro.platform.logmonimpl.LoggingSystemMessages;
import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

public enum TimerScheduler implements Restartable {
    INSTANCE;
    
    public static final String TIMER_NAME = "LOGMON HeartbeatDataScheduler";
    private Timer schedulerTimer = null;
    private SystemWideSynchronizedTimerRun run;
    /**
     * Period in milliseconds (60000), also used by MinuteTimerScheduler.
     */
    public static long ONE_MINUTE = 1 * 60 * 1000L;
    private boolean isRunning = false;
    private final Map<String, Runnable> tasks = new ConcurrentHashMap<String, Runnable>();
    
    /**
     * Runs once, when the enum constant is first initialized, so each built-in generator is
     * registered a single time.
     */
    TimerScheduler() {
        GeneratorRegistry.getInstance().register(new JVMHeartbeatGenerator());
        GeneratorRegistry.getInstance().register(new TransactionHeartbeatGenerator());
        GeneratorRegistry.getInstance().register(new ExceptionHeartbeatGenerator());
        GeneratorRegistry.getInstance().register(new LogQueueHeartbeatGenerator());
        GeneratorRegistry.getInstance().register(new ThrottlingHeartbeatGenerator());
    }
    
    public void addTask(String name, Runnable t) {
        tasks.put(name, t);
    }
    
    
    public Map<String, Runnable> getTasks() {
        return tasks;
    }
    
    @Override
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Begin running scheduled tasks.
     */
    @Override
    public synchronized void start() {
       // The no-argument start, reached through Restartable, always picks the minute-aligned
       // schedule.
       start(true);
    }
    
    /**
     * Begin running scheduled tasks.
     */
    public synchronized void start(boolean syncSystemWide) {
        if (isRunning()) {
            return;
        }
        schedulerTimer = new Timer(TIMER_NAME, true);
        run = new SystemWideSynchronizedTimerRun();
        
        // system wide synchronization - set start time to the next start minute - at this time the seconds and milliseconds of the day are 0
        int currentSecond = new GregorianCalendar().get(Calendar.SECOND) * 1000 + new GregorianCalendar().get(Calendar.MILLISECOND);
        // With sync, the first delay is 60000 - 42300 = 17700 ms, which lands on 10:16:00.000,
        // then every 60000 ms; without sync the first run comes 60000 ms after start.
        schedulerTimer.schedule(run, (syncSystemWide) ? (60000 - currentSecond) : ONE_MINUTE, ONE_MINUTE); 
        isRunning = true;
        InternalLogger.info(LoggingSystemMessages.SYSTEM_WIDE_SYNC_TIMER_START, 
        		(syncSystemWide) ? "system-wide synchronized" : "distributed", ONE_MINUTE);
    }

    @Override
    public synchronized void stop() {
        try {
            if (isRunning()) {
                // cancel lets any running task finish and then ends the timer thread; purge drops
                // cancelled entries from its queue, and the task itself is cancelled too.
                schedulerTimer.cancel();
                schedulerTimer.purge();
                run.cancel();
                isRunning = false;
                InternalLogger.info(InternalLogger.TIMER_SCHEDULING, "Sytem-wide synchronized timer stopped");
            }
        } catch (Throwable th) {
            InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "Sytem-wide synchronized timer shutdown error", th);
        }
    }
    
    /**
     * Prints the current second, millisecond and epoch time, the inputs the start delay is
     * computed from.
     */
    public static void main(String[] argv) {
        System.out.println("GregorianCalendar.SECOND=" + new GregorianCalendar().get(Calendar.SECOND) + " GregorianCalendar.MILLISECOND=" + new GregorianCalendar().get(Calendar.MILLISECOND) + " new Date()=" + new Date().getTime());
    }
}
