/*
 * Tests the structured and background logging paths against one log file: transactions and their
 * child calls, correlation ids carried to another thread, audit, event and heartbeat lines,
 * metrics, the heartbeat timer's built-in heartbeats, the one-ops stats file and the debug spec.
 * Setup shortens the scheduler's ONE_MINUTE to 300 and restarts the scheduler, so timer output
 * appears within the ten-second waits. The tests share the static logger, the file and the global
 * context, so each one finds its lines by unique text.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.logging.client.data.NameValuePair;
import com.miroro.platform.logging.client.type.AuditLogger;
import com.miroro.platform.logging.client.type.EventLogger;
import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logging.client.type.TransactionLogger;
import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoggingJobsTest {

    private static File log;
    private static Logger logger;
    /**
     * A single-thread executor gives the correlation test a thread other than the test thread; it
     * is shut down after the class.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** A gauge provider, polled by the heartbeat timer. */
    public static class QueueGauges {
        /**
         * The test expects the plain gauge as depth=7 and the gauge in group north as
         * orders.open=2.
         */
        @MetricsGaugeFamily("QUEUE.DEPTH.orders")
        public void collect(MetricsGaugeCollector collector) {
            collector.setGauge("depth", 7);
            collector.group("north").setGauge("open", 2);
        }
    }

    @BeforeClass
    public static void start() {
        // ONE_MINUTE is changed before the scheduler is stopped and restarted, so the restarted
        // timers run with the short period.
        TimerScheduler.ONE_MINUTE = 300;
        log = LogFileSupport.start("jobstest");
        LogFileSupport.identify("jobstest");
        logger = Logger.Factory.getLogger(LoggingJobsTest.class);
        TimerScheduler.INSTANCE.stop();
        TimerScheduler.INSTANCE.start(false);
    }

    @AfterClass
    public static void stop() {
        worker.shutdownNow();
    }

    @Test
    public void transactionsWriteEndLinesWithTheirCalls() throws Exception {
        TransactionLogger.startTransaction("URL", "GET /orders", LogVar.with("user", "u1"));
        CallProfileContext.Factory.getThreadLocalContext().callStarted("DAL", "selectOrder").callEnded();
        TransactionLogger.markTransactionFailed("db down");
        TransactionLogger.endTransaction();

        // The top transaction ends with type TN and P-END. Its failure message becomes both
        // applog.msg and tx.failmsg, and tx.status is -1. The child call, ended normally, has
        // tx.status=0.
        String[] top = LogFileSupport.line(log, "\tGET /orders\t");
        assertEquals("TN", top[14]);
        assertEquals("P-END", top[15]);
        assertEquals("0.0", top[5]);
        assertTrue(top[20], top[20].startsWith("applog.msg=db down,tx.opid="));
        assertTrue(top[20], top[20].contains(",tx.status=-1,user=u1,tx.failmsg=db down"));
        String[] child = LogFileSupport.line(log, "\tselectOrder\t");
        assertEquals("C-END", child[15]);
        // The child points to its parent through the parent's own id, column 4, which appears in
        // both columns 16 and 6.
        assertEquals(top[4], child[16]);
        assertEquals(top[4], child[6]);
        assertTrue(child[20], child[20].endsWith(",tx.status=0"));
        // Column 19 is compared as integers: the enclosing transaction's value must be at least
        // the child's.
        assertTrue(Integer.parseInt(top[19]) >= Integer.parseInt(child[19]));
    }

    @Test
    public void clearingSubCallsEndsTheOpenCalls() throws Exception {
        TransactionLogger.startTransaction("URL", "GET /open");
        try {
            CallProfileContext root = CallProfileContext.Factory.getThreadLocalContext();
            root.callStarted("DAL", "leftOpen");
            // clearSubCalls on the root writes a C-END line for the call left open, even though
            // callEnded was never called.
            CallProfileContext.Factory.clearSubCalls(root);
            assertEquals("C-END", LogFileSupport.line(log, "\tleftOpen\t")[15]);
        } finally {
            // The transaction is ended in finally, so a failed assertion does not leave it open in
            // this thread's context.
            TransactionLogger.endTransaction();
        }
    }

    @Test
    public void correlationIdsCarryTheTransactionToOtherThreads() throws Exception {
        TransactionLogger.startTransaction("URL", "GET /cart");
        final String cid = CallProfileContext.Factory.serializeAsCorrelationID(
                CallProfileContext.Factory.getThreadLocalContext());
        // The last comma-separated field of the serialized id is taken as top, and it is expected
        // to equal the GET /cart transaction's own id in column 4.
        final String top = cid.substring(cid.lastIndexOf(',') + 1);
        worker.submit(new Callable<Void>() {
            public Void call() {
                // local-cart gets the full id from this process and is logged as C-END under top.
                // remote-cart gets only two ids and is logged as R-END, with the first id in
                // column 6 and the second in column 16.
                TransactionLogger.startReferenceTransaction("SERVICE", "local-cart", cid);
                TransactionLogger.endTransaction();
                TransactionLogger.startReferenceTransaction("SERVICE", "remote-cart", "abc-1-1000,abc-1-1001");
                TransactionLogger.endTransaction();
                return null;
            }
        }).get();
        // wrapCallable is called on the test thread while GET /cart is open, and the wrapped
        // cart-job line on the worker thread is expected to carry that transaction's id.
        worker.submit(TransactionLogger.wrapCallable(new Callable<Void>() {
            public Void call() {
                return null;
            }
        }, "WORKER", "cart-job")).get();
        // get() blocks on each task, so the outer transaction ends only after both worker tasks
        // have finished.
        TransactionLogger.endTransaction();

        String[] local = LogFileSupport.line(log, "\tlocal-cart\t");
        assertEquals("C-END", local[15]);
        assertEquals(top, local[16]);
        String[] remote = LogFileSupport.line(log, "\tremote-cart\t");
        assertEquals("R-END", remote[15]);
        assertEquals("abc-1-1001", remote[16]);
        assertEquals("abc-1-1000", remote[6]);
        String[] wrapped = LogFileSupport.line(log, "\tcart-job\t");
        assertEquals(top, wrapped[16]);
        assertEquals(LogFileSupport.line(log, "\tGET /cart\t")[4], top);
    }

    @Test
    public void auditEventAndCustomHeartbeatLines() throws Exception {
        AuditLogger.logAudit("LOGIN", "users", "user u1 logged in");
        EventLogger.logEvent("CLICK", "ui", "button pressed");
        HeartBeatLogger.logHeartBeat("CUSTOM", "QUEUE", "orders",
                Collections.singletonList(LogVar.with("pending", 3)));
        HeartBeatLogger.logHeartBeat("NVP", Arrays.asList(new NameValuePair("size", 12)));

        String[] audit = LogFileSupport.line(log, "user u1 logged in");
        // subList(14, 19) covers columns 14 to 18: type, name, and three further fields where "-"
        // marks the empty ones.
        assertEquals(Arrays.asList("AUDIT", "LOGIN", "-", "-", "users"), Arrays.asList(audit).subList(14, 19));
        assertEquals("applog.msg=user u1 logged in", audit[20]);
        String[] event = LogFileSupport.line(log, "button pressed");
        assertEquals(Arrays.asList("EVENT", "CLICK"), Arrays.asList(event).subList(14, 16));
        assertEquals("button pressed", event[20]);
        String[] heartbeat = LogFileSupport.line(log, "pending=3");
        assertEquals(Arrays.asList("HB", "CUSTOM", "-", "QUEUE", "orders"), Arrays.asList(heartbeat).subList(14, 19));
        // The NameValuePair heartbeat is found by its pair size=12, and its name NVP is in column
        // 15.
        assertEquals("NVP", LogFileSupport.line(log, "size=12")[15]);
    }

    @Test
    public void countersTimersAndGaugesAreEmitted() throws Exception {
        MetricsCounter.Factory.createCounter("orders").at("shop", "north").inc();
        MetricsTimer timer = MetricsTimer.Factory.createTimer("checkout");
        timer.countMark(42);
        // Nothing here collects the gauges: the depth and open lines appear only after the running
        // scheduler polls the registered provider.
        MetricsFactory.registerGaugeProvider(new QueueGauges());

        assertEquals("EVENT", LogFileSupport.line(log, "orders=[1:I:C]")[14]);
        assertTrue(LogFileSupport.line(log, "checkout=[42:")[20].contains(":T]"));
        assertEquals(42, timer.getMark());
        LogFileSupport.line(log, "depth=7");
        LogFileSupport.line(log, "orders.open=2");
    }

    @Test
    public void heartbeatTimerLogsTheBuiltInHeartbeats() throws Exception {
        TransactionLogger.startTransaction("URL", "GET /health");
        TransactionLogger.endTransaction();
        // The transaction and the logged exception feed the TN and EX heartbeats looked for below;
        // the EX line names the exception class followed by "#".
        logger.error("boom seen", new IllegalArgumentException("bad"));

        // The JVM heap heartbeat is found by its jvs_hs.use= field and has HEAP in column 17.
        assertEquals("HEAP", LogFileSupport.line(log, "jvs_hs.use=")[17]);
        String[] tn = LogFileSupport.line(log, "\tHB\tTN\t");
        assertTrue(tn[20], tn[20].startsWith("cnt="));
        LogFileSupport.line(log, "\tHB\tLOG\t");
        String[] exception = LogFileSupport.line(log, "\tHB\tEX\t");
        assertTrue(exception[18], exception[18].startsWith("java.lang.IllegalArgumentException#"));
    }

    @Test
    public void oneOpsChannelWritesTopLevelStats() throws Exception {
        File oneOps = new File("target/logmon/oo-jobstest.log");
        TransactionLogger.startTransaction("URL", "GET /oneops");
        TransactionLogger.endTransaction();
        long deadline = System.currentTimeMillis() + 10000;
        String text = "";
        // The file is read again every 100 ms until hits is non-zero or ten seconds have passed,
        // so an earlier write showing hits=0 does not fail the test.
        while (!text.matches("(?s)hits=[1-9].*") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            text = oneOps.exists() ? new String(Files.readAllBytes(oneOps.toPath()), StandardCharsets.UTF_8) : "";
        }
        // The whole file must be exactly three lines: hits, latency and errors, in that order.
        assertTrue(text, text.matches("(?s)hits=[1-9]\\d*\\nlatency=\\d+\\nerrors=\\d+\\n"));
    }

    @Test
    public void debugSpecSwitchesDebugPerLogger() throws Exception {
        assertFalse(logger.isDebugEnabled());
        // "++" turns on levels down to FINER but not FINEST, and "off" turns debugging off again;
        // the FINER line is already queued before that.
        GlobalLogMonContext.INSTANCE.setDebuggingEnabled("++" + LoggingJobsTest.class.getName());
        assertTrue(logger.isFinerEnabled());
        assertFalse(logger.isFinestEnabled());
        logger.finerPrintf("finer on");
        GlobalLogMonContext.INSTANCE.setDebuggingEnabled("off");
        assertFalse(logger.isDebugEnabled());
        assertEquals("FINER", LogFileSupport.line(log, "finer on")[15]);

        // A timed spec gives a start minute in yyyyMMddHHmm, a number and a level spec. One that
        // started two hours ago with 60 is expected to be inactive, and one that starts this
        // minute with 10 is expected to be active.
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
        String name = LoggingJobsTest.class.getName();
        String twoHoursAgo = minute.format(new Date(System.currentTimeMillis() - 7200000));
        GlobalLogMonContext.INSTANCE.setDebuggingEnabled(twoHoursAgo + "|60|+" + name);
        assertFalse(logger.isDebugEnabled());
        GlobalLogMonContext.INSTANCE.setDebuggingEnabled(minute.format(new Date()) + "|10|+++" + name);
        assertTrue(logger.isFinestEnabled());
    }
}
