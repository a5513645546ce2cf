/*
 * Starts a Kafka broker and a log file through the test helpers and switches the library to its
 * newer producer API. It then logs a single error and checks that the message reaches two topics
 * and that the producer writes a statistics line for the error topic to the log file.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertTrue;

import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import java.io.File;

import org.junit.Test;

public class NewKafkaApiTest {

    @Test
    public void javaProducerDeliversAndReportsItsStatistics() throws Exception {
        // ONE_MINUTE is static and is shortened before anything is logged, so the library's
        // minute-based timers run far sooner than a real minute.
        TimerScheduler.ONE_MINUTE = 1000;
        String brokers = KafkaBrokerSupport.start();
        File log = LogFileSupport.start("kafkaapp");
        // The broker list and the API switch are set before the first logger is obtained.
        System.setProperty("com.miroro.platform.logging.kafka.brokerList", brokers);
        GlobalLogMonContext.INSTANCE.setUseNewKafkaApi(true);
        LogFileSupport.identify("kafkaapp");
        Logger logger = Logger.Factory.getLogger(NewKafkaApiTest.class);

        logger.error("new api error line");

        KafkaBrokerSupport.find("logmon.error", "new api error line");
        KafkaBrokerSupport.find("logmon.rawlog", "new api error line");
        // The helper returns the matching line as an array of fields. Field 20 carries the
        // statistics, and a count of 1 matches the single error logged above.
        String[] stats = LogFileSupport.line(log, "\tKafka-Producer\tlogmon.error\t");
        assertTrue(stats[20], stats[20].contains("logmonMessageCount=1"));
        assertTrue(stats[20], stats[20].contains("kafkaMessageRate="));
    }
}
