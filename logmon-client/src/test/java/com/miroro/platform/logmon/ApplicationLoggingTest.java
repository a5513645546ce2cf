/*
 * Drives the public Logger through one shared log file: setup points the configuration at a fresh
 * file and fixes the identity, then each test logs and waits with LogFileSupport.line for its own
 * tab-separated line, checking columns by index. The tests share the static logger, file and
 * global context, so each finds its line by unique text.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationLoggingTest {

    private static File log;
    private static Logger logger;

    /**
     * start runs before identify: start deletes the file and sets the properties the configuration
     * reads, then identify puts host1, logtest and dc1 on the context that the column checks
     * expect.
     */
    @BeforeClass
    public static void start() {
        log = LogFileSupport.start("logtest");
        LogFileSupport.identify("logtest");
        logger = Logger.Factory.getLogger(ApplicationLoggingTest.class);
    }

    @Test
    public void errorWarnAndInfoWriteOneLineEach() throws Exception {
        logger.error("order failed", LogVar.with("orderId", 42), new IllegalStateException("boom"));
        logger.warn("stock low", "item=", "apple");
        logger.info("order placed");

        String[] error = LogFileSupport.line(log, "order failed");
        // line splits with limit -1, so trailing empty columns are kept and the count of 21 holds;
        // index 20 is the comma-separated payload.
        assertEquals(21, error.length);
        assertTrue(error[0].startsWith("WMPLTFMLOG"));
        assertEquals("host1", error[3]);
        assertEquals("logtest", error[9]);
        assertEquals("dc1", error[10]);
        assertEquals("ERROR", error[14]);
        String payload = error[20];
        assertTrue(payload, payload.startsWith("applog.cls=com.miroro.platform.logmon.ApplicationLoggingTest,"
                + "applog.mthd=errorWarnAndInfoWriteOneLineEach,applog.line="));
        assertTrue(payload, payload.contains(",exc.name=java.lang.IllegalStateException,"));
        assertTrue(payload, payload.contains(",exc.msg=boom,"));
        assertTrue(payload, payload.contains(",applog.msg=order failed,orderId=42"));
        assertTrue(LogFileSupport.line(log, "stock low")[20].endsWith("applog.msg=stock low,item=apple"));
        assertEquals("INFO", LogFileSupport.line(log, "order placed")[14]);
    }

    @Test
    public void debugPrintfWritesWhenDebugIsOn() throws Exception {
        // "+++" before the class name turns on levels down to FINEST; for these debug lines the
        // level is expected in column 15, not 14.
        GlobalLogMonContext.INSTANCE.setDebuggingEnabled("+++" + ApplicationLoggingTest.class.getName());
        logger.debugPrintf("cache size %d", 5);
        logger.finestPrintf("finest detail");

        assertEquals("DEBUG", LogFileSupport.line(log, "cache size")[15]);
        assertEquals("FINEST", LogFileSupport.line(log, "finest detail")[15]);
    }

    @Test
    public void slf4jLoggersWriteThroughLogmon() throws Exception {
        org.slf4j.LoggerFactory.getLogger(ApplicationLoggingTest.class).warn("slf4j says {}", "hi");

        String[] line = LogFileSupport.line(log, "slf4j says");
        assertEquals("WARN", line[14]);
        // The SLF4J {} placeholder is left unformatted in applog.msg, and the argument is appended
        // as the variable $0.
        assertTrue(line[20], line[20].endsWith("applog.msg=slf4j says {},$0=hi"));
    }
}
