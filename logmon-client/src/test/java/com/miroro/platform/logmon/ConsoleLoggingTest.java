/*
 * Checks that with runInEclipse set, a warning is printed to System.out in a readable form and is
 * not written to the log file.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class ConsoleLoggingTest {

    @Test
    public void inEclipseLinesGoToTheConsoleAndNotToStreaming() throws Exception {
        File log = LogFileSupport.start("consoletest");
        System.setProperty("runInEclipse", "true");
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        Logger logger = Logger.Factory.getLogger(ConsoleLoggingTest.class);
        // System.out is swapped only around the warn call and restored in finally, so other output
        // still reaches the real console.
        System.setOut(new PrintStream(console, true));
        try {
            logger.warn("disk almost full", LogVar.with("free", "2%"));
        } finally {
            System.setOut(out);
        }

        String text = console.toString();
        assertTrue(text, text.contains(" WARN com.miroro.platform.logmon.ConsoleLoggingTest."
                + "inEclipseLinesGoToTheConsoleAndNotToStreaming:"));
        assertTrue(text, text.contains(" - disk almost full free=2%"));
        // The 1500 ms wait is longer than the roughly one-second flush, so an absent line means it
        // was not written, not that it was not yet flushed.
        Thread.sleep(1500);
        assertFalse(LogFileSupport.lines(log).toString().contains("disk almost full"));
    }
}
