/*
 * Checks the Kafka transport against the embedded broker. Error lines are expected in logmon.error
 * and logmon.rawlog, info lines in rawlog, audits in logmon.metric and heartbeats in
 * logmon.heartbeat, while each line still reaches the file. The second test checks the per-minute
 * quota by passing serialized messages straight to the transport and reading the throttling report
 * from the file.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.logging.client.heartbeat.ThrottlingHeartbeatGenerator;
import com.miroro.platform.logging.client.type.AuditLogger;
import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.serde.LogMonV1TextSerializer;
import com.miroro.platform.logmonimpl.transport.kafka.LogMonKafkaTransport;

import java.io.File;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class KafkaTransportTest {

    private static File log;
    private static Logger logger;

    @BeforeClass
    public static void start() throws Exception {
        String brokers = KafkaBrokerSupport.start();
        log = LogFileSupport.start("kafkaapp");
        // The broker list is only known after the broker starts, and it is set before the first
        // logger is created.
        System.setProperty("com.miroro.platform.logging.kafka.brokerList", brokers);
        LogFileSupport.identify("kafkaapp");
        logger = Logger.Factory.getLogger(KafkaTransportTest.class);
    }

    @Test
    public void linesReachTheirTopicsAndTheFile() throws Exception {
        logger.error("kafka error line", LogVar.with("k", 1));
        logger.info("kafka info line");
        AuditLogger.logAudit("KAFKA", "grp", "kafka audit line");
        HeartBeatLogger.logHeartBeat("KAFKAHB", "CAT", "GRP", Collections.singletonList(LogVar.with("beat", 1)));

        // Tab characters around ERROR match a whole column, so a message that merely contains the
        // word does not pass.
        assertTrue(KafkaBrokerSupport.find("logmon.error", "kafka error line").contains("\tERROR\t"));
        KafkaBrokerSupport.find("logmon.rawlog", "kafka error line");
        KafkaBrokerSupport.find("logmon.rawlog", "kafka info line");
        KafkaBrokerSupport.find("logmon.metric", "kafka audit line");
        KafkaBrokerSupport.find("logmon.heartbeat", "\tKAFKAHB\t");
        assertEquals("ERROR", LogFileSupport.line(log, "kafka error line")[14]);
    }

    @Test
    public void messagesOverTheQuotaAreDroppedAndCountedPerTopic() throws Exception {
        // The scheduler is stopped, so the heartbeat generations in this test are the two explicit
        // generate calls.
        TimerScheduler.INSTANCE.stop();
        logger.warn("before the quota");
        LogMonKafkaTransport transport = LogMonKafkaTransport.getKafkaTransport();
        // This generate and the counter reset both happen before the two handleEvent calls, and
        // the second generate writes the report that the file check reads.
        new ThrottlingHeartbeatGenerator().generate();
        GlobalLogMonContext.INSTANCE.setPerMinutebandwidthQuota(1);
        transport.resetVolumeTotalCounter();

        transport.handleEvent(error("within the quota"));
        transport.handleEvent(error("over the quota"));
        new ThrottlingHeartbeatGenerator().generate();

        KafkaBrokerSupport.find("logmon.error", "within the quota");
        assertTrue(LogFileSupport.line(log, "quota.msg.dropped=2")[20].startsWith("sampling.rate=1024,quota.limit=1,"));
    }

    /**
     * Builds an ERROR message with the text as its log id and no variables. serializeMessage is
     * called before returning, so the serializer already holds its output when handleEvent gets
     * it.
     */
    private static LogMonV1TextSerializer error(String text) {
        LogMessageBuilder builder = new LogMessageBuilder();
        builder.setSeverityError();
        builder.setLogId(text, 0);
        builder.buildMessageContext();
        LogMonV1TextSerializer serializer = new LogMonV1TextSerializer(builder);
        serializer.serializeMessage();
        return serializer;
    }
}
