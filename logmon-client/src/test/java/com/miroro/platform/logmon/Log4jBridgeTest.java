/*
 * Checks that a logmon warning logged inside a transaction is also written to the application's
 * log4j file, target/logmon/bridge.log, in a pipe-separated layout. The bridge line must start
 * with column 4 of the logmon line, contain the host and the identity fields, and end with the
 * level, the message and the variables.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertTrue;

import com.miroro.platform.logging.client.type.TransactionLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class Log4jBridgeTest {

    @Test
    public void linesAlsoGoToTheApplicationsLog4jConfiguration() throws Exception {
        File log = LogFileSupport.start("bridgeapp");
        File bridge = new File("target/logmon/bridge.log");
        // The old bridge file is deleted first, so the read sees only this run's output.
        bridge.delete();
        LogFileSupport.identify("bridgeapp");
        Logger logger = Logger.Factory.getLogger(Log4jBridgeTest.class);
        TransactionLogger.startTransaction("URL", "GET /bridge");
        logger.warn("bridged warning", LogVar.with("k", "v"));
        TransactionLogger.endTransaction();

        String[] line = LogFileSupport.line(log, "bridged warning");
        String text = new String(Files.readAllBytes(bridge.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith(line[4] + "|"));
        assertTrue(text, text.contains("|host1||"));
        assertTrue(text, text.contains("\tbridgeapp\tdc1\tdev\t1.0||WARN|bridged warning k=v"));
    }
}
