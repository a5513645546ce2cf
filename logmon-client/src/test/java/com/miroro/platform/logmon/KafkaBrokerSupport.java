package com.miroro.platform.logmon;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.admin.AdminUtils;
import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import kafka.utils.SystemTime$;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.NIOServerCnxn;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A ZooKeeper and a Kafka 0.8.1.1 broker on 127.0.0.1, with the four logmon topics, and a consumer
 * to read them back.
 */
final class KafkaBrokerSupport {

    static final String[] TOPICS = { "logmon.rawlog", "logmon.error", "logmon.metric", "logmon.heartbeat" };

    private static String zookeeper;
    private static int port;

    private KafkaBrokerSupport() {
    }

    /**
     * @return the broker list
     */
    static String start() throws Exception {
        File dir = Files.createTempDirectory("kafka").toFile();
        ZooKeeperServer zooKeeperServer = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000);
        // Port 0 lets the OS choose a free port, read back with getLocalPort to build the connect
        // string.
        NIOServerCnxn.Factory factory = new NIOServerCnxn.Factory(new InetSocketAddress("127.0.0.1", 0));
        factory.startup(zooKeeperServer);
        zookeeper = "127.0.0.1:" + factory.getLocalPort();
        // The socket is opened only to learn a free port and is closed at once, so the broker can
        // bind that same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.put("broker.id", "0");
        config.put("host.name", "127.0.0.1");
        config.put("port", String.valueOf(port));
        config.put("log.dir", new File(dir, "logs").getPath());
        config.put("zookeeper.connect", zookeeper);
        // SystemTime$.MODULE$ is the Scala singleton clock, reached from Java through its MODULE$
        // field.
        new KafkaServer(new KafkaConfig(config), SystemTime$.MODULE$).startup();
        ZkClient zkClient = new ZkClient(zookeeper, 10000, 10000, ZKStringSerializer$.MODULE$);
        for (String topic : TOPICS) {
            // Each topic has one partition and replication factor 1, the most a single broker can
            // host.
            AdminUtils.createTopic(zkClient, topic, 1, 1, new Properties());
        }
        zkClient.close();
        return "127.0.0.1:" + port;
    }

    /**
     * @return the first message of the topic that contains the text
     */
    static String find(String topic, String text) {
        Properties config = new Properties();
        config.put("zookeeper.connect", zookeeper);
        // A fresh group id on each call, together with auto.offset.reset smallest, makes the
        // reader start at the beginning of the topic instead of at a committed offset, so messages
        // sent before find was called are found too.
        config.put("group.id", "reader-" + System.nanoTime());
        config.put("auto.offset.reset", "smallest");
        // With consumer.timeout.ms set, next() throws ConsumerTimeoutException after 15 seconds
        // without a message; that is the only way the loop ends without a match, and it becomes an
        // assertion failure.
        config.put("consumer.timeout.ms", "15000");
        ConsumerConnector consumer = Consumer.createJavaConsumerConnector(new ConsumerConfig(config));
        try {
            Map<String, List<KafkaStream<byte[], byte[]>>> streams = consumer
                    .createMessageStreams(Collections.singletonMap(topic, 1));
            ConsumerIterator<byte[], byte[]> messages = streams.get(topic).get(0).iterator();
            while (true) {
                String message = new String(messages.next().message(), StandardCharsets.UTF_8);
                if (message.contains(text)) {
                    return message;
                }
            }
        } catch (ConsumerTimeoutException e) {
            throw new AssertionError("no message with " + text + " in " + topic);
        } finally {
            // The connector is shut down in finally, on both the found path and the timeout path.
            consumer.shutdown();
        }
    }
}
