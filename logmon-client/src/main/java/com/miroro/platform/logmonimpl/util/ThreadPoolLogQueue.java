/*
 * Hands serialized log messages to a handler on a bounded thread pool. Each enqueued message is
 * wrapped in a Task, which calls the delegate's handleEvent on a pool thread and then drops its
 * payload. The pool keeps one core thread and grows to five only once its 1000-slot queue is full.
 * Work the pool rejects goes to a heartbeat generator. Submissions are skipped while the static
 * run flag, shared by every instance, is false, and shutDown blocks until queued work has
 * finished.
 */
package com.miroro.platform.logmonimpl.util;

import com.miroro.platform.logging.client.heartbeat.LogQueueHeartbeatGenerator;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadPoolLogQueue {
    ThreadPoolQueuedEventHandler delegate;
    final static int THREAD_NUM = 1;
    final static int THREAD_NUM_MAX = 5;
    final static int TASK_QUEUE_SIZE = 1000;
    private final static AtomicBoolean runFlag = new AtomicBoolean(true);

    ThreadPoolExecutor pooledExecutor;

    public interface ThreadPoolQueuedEventHandler {
        void handleEvent(LogMessageSerializer item);

        String getThreadNamePrefix();
    }

    private class NameThreadFactory implements ThreadFactory {

        private String namePrefix;

        NameThreadFactory(String prefix) {
            this.namePrefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Names are the prefix plus the runnable's hash code, so two threads can share a name;
            // threads are forced non-daemon, so they keep the JVM running until shutDown.
            Thread t = new Thread(r, namePrefix + r.hashCode());
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    public ThreadPoolLogQueue(ThreadPoolQueuedEventHandler handler) {
        /*
         * int corePoolSize,
         * int maximumPoolSize,
         * long keepAliveTime,
         * TimeUnit unit,
         * BlockingQueue<Runnable> workQueue,
         * ThreadFactory threadFactory,
         * RejectedExecutionHandler handler
         */
        pooledExecutor = new ThreadPoolExecutor(THREAD_NUM, THREAD_NUM_MAX, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(TASK_QUEUE_SIZE), new NameThreadFactory(
                handler.getThreadNamePrefix()), new LogQueueHeartbeatGenerator());

        // Tasks read the delegate when they run, not when they are queued, so a later setDelegate
        // call also changes the handler for tasks already waiting.
        setDelegate(handler);
    }

    public void setDelegate(ThreadPoolQueuedEventHandler t) {
        this.delegate = t;
    }

    public void enque(LogMessageSerializer item) {
        enque(this.new Task(item));
    }

    /**
     * Any Throwable from execute, including from the rejection handler, is swallowed, so enqueuing
     * a log message never throws to the caller.
     */
    public void enque(Runnable item) {
        try {
            if (runFlag.get()) {
                pooledExecutor.execute(item);
            }
        } catch (Throwable th) {
            //do nothing
        }
    }

    public void shutDown() {
        try {
            pooledExecutor.shutdown();
            // Waits in one-second steps until every queued task has finished; an interrupt leaves
            // the loop through the catch and is logged.
            while (!pooledExecutor.isTerminated()) {
                pooledExecutor.awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (Throwable t) {
            InternalLogger.error(InternalLogger.THREAD_POOL_SHUTDOWN_ERROR, t);
        }
    }

    private class Task implements Runnable {

        LogMessageSerializer payload;

        public Task(LogMessageSerializer payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            delegate.handleEvent(payload);
            payload = null;
        }
    }
}
