/*
 * Runs LogMonStaticFactory's main in a separate JVM with this test's classpath and a fixed set of
 * -D properties, so its static state and system properties stay apart from this JVM's. inheritIO
 * sends the child's output to this console. After a zero exit code, the test finds the error line
 * that main wrote to the log file and checks two of its fields.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;

import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;

import java.io.File;

import org.junit.Test;

public class StaticFactoryMainTest {

    @Test
    public void mainLogsItsErrorLine() throws Exception {
        File log = LogFileSupport.start("test");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcom.miroro.platform.config.runOnEnv=dev", "-Dcom.miroro.platform.config.appName=test",
                "-Dscm.server.access.enabled=false", "-Dscm.root.dir=target/scm-test",
                "-Dcom.miroro.platform.logging.kafka.brokerList=127.0.0.1:1",
                LogMonStaticFactory.class.getName()).inheritIO().start();
        assertEquals(0, process.waitFor());

        String[] line = LogFileSupport.line(log, "Try to log an error");
        // Field 14 of the log line holds the level.
        assertEquals("ERROR", line[14]);
        assertEquals("sdc", line[10]);
    }
}
