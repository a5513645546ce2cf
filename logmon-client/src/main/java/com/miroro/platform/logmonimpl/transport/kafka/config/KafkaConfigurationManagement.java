package com.miroro.platform.logmonimpl.transport.kafka.config;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class KafkaConfigurationManagement {

    public static final List<String> getOldProducerConfiguration() {
        // Arrays.asList gives a fixed-size list: set works, but add or remove throws
        // UnsupportedOperationException. These names are the keys that ConfigBuilderWithOverwrite
        // copies.
        List<String> configuration = Arrays
                .asList(new String[] {
                        "metadata.broker.list", // Comma separated brokers in format <broker1:port>,<broker2:port>
                        "request.required.acks", // 1 -once the data is published to one broker
                                                 // 0- cancel the confirmation of written to broker
                                                 // -1 - wait for all replicas
                        "request.timeout.ms", //Wait for the broker to give response till this time if the time, 
                                              //it will be marked as not written, it means data will be duplicated
                        "producer.type", // async or sync
                        "serializer.class", // serializer class which is used to write bytes into the stream
                        "key.serializer.class", // serializer class for the message key
                        "partitioner.class", // class used to choose the partition
                        "compression.codec", // {none, gzip, snappy} , gzip compression is slow
                        "compressed.topics", //This parameter allows you to set whether compression should be turned
                                            // on for particular topics. If the compression codec is anything other than NoCompressionCodec,
                                            // enable compression only for specified topics if any. If the list of compressed topics is empty,
                                            // then enable the specified compression codec for all topics. If the compression codec is NoCompressionCodec,
                                             //compression is disabled for all topics
                        "message.send.max.retries", //Finite amount of retries before giving up on sending a message
                        "retry.backoff.ms", //Time between each retry to give the brokers time to recover
                        "topic.metadata.refresh.interval.ms", //how often the producer will refresh the metadata of the brokers in the cluster
                        "queue.buffering.max.ms",
                        "queue.buffering.max.messages", // the number of unsent messages in queue before producing would be blocked.
                        "queue.enqueue.timeout.ms", //The amount of time to block before dropping messages when running in async mode and the buffer
                                                   // has reached queue.buffering.max.messages. If set to 0 events will be enqueued immediately
                                                   // or dropped if the queue is full (the producer send call will never block), -1 infinite
                        "batch.num.messages", // maximum number of messages batched in one MessageSet
                        "send.buffer.bytes", // Socket's send buffer size in bytes
                        "client.id",
                        });
        return configuration;
    }

    public static final List<String> getNewProducerConfiguration() {
        // The keys of the Java producer (kafka-clients 0.8.2); the serializers are set by
        // NewKafkaLogMonProducer.
        List<String> configuration = Arrays
                .asList(new String[] {
                        "bootstrap.servers", // Comma separated brokers in format <broker1:port>,<broker2:port>
                        "acks", // 1 - the leader has written it, 0 - no confirmation, all - every replica
                        "timeout.ms", // Wait for the broker to acknowledge till this time
                        "compression.type", // none, gzip, snappy or lz4
                        "retries", // Finite amount of retries before giving up on sending a message
                        "retry.backoff.ms", // Time between each retry
                        "metadata.max.age.ms", // how often the producer refreshes the metadata of the cluster
                        "metadata.fetch.timeout.ms", // how long the first send waits for the topic's metadata
                        "linger.ms", // how long a send waits for more records to batch
                        "batch.size", // maximum number of bytes batched per partition
                        "buffer.memory", // bytes of unsent records before producing blocks or fails
                        "block.on.buffer.full", // block or fail when the buffer is full
                        "max.request.size",
                        "send.buffer.bytes", // Socket's send buffer size in bytes
                        "client.id",
                        });
        return configuration;
    }

    /**
     * Copies only the listed keys from original into a new Properties, preferring a prefixed
     * variant of each key over the plain one.
     */
    public static class ConfigBuilderWithOverwrite {

        private final List<String> listOfProperties;
        private final String prefix;
        private Properties propFile;
        private Properties original;
        private String delimiter;
        
        private static final String DEFAULT_DELIMITER = ".";
        
        public ConfigBuilderWithOverwrite(final List<String> filterProperties, final String prefix, Properties original){
            this(filterProperties,prefix,original, DEFAULT_DELIMITER);            
        }
        
        public ConfigBuilderWithOverwrite(final List<String> filterProperties, final String prefix, Properties original, String delimiter){
            if (filterProperties == null || filterProperties.isEmpty()) {
                throw new IllegalArgumentException("Filter List cannot be null or empty");
            }

            if (prefix == null || prefix.trim().length() == 0) {
                throw new IllegalArgumentException("Prefix cannot be null or empty");
            }

            // Properties.isEmpty ignores defaults, so an object holding only defaults is rejected
            // here.
            if (original == null || original.isEmpty()) {
                throw new IllegalArgumentException("Original Property File cannot be null or empty");
            }
            
            if (delimiter == null || delimiter.trim().length() == 0) {
                throw new IllegalArgumentException("Delimeter cannot be null or empty");
            }            
            this.listOfProperties = filterProperties;
            // Prefix and delimiter are trimmed, so " logmon " builds the same keys as "logmon".
            this.prefix = prefix.trim();
            this.original = original;
            this.delimiter = delimiter.trim();
            this.propFile = new Properties();
        }

        /**
         * This method overwrite the child property with default
         * Assumption roots are same but there is a slight modification in the last part
         * <source>.<prop1>
         * <source>.<dest1>
         * Builds object with overwrites
         */
        public ConfigBuilderWithOverwrite buildWithOverwrite() {

            for (String key : listOfProperties) {
                // 100 is only an initial capacity; longer keys still build.
                StringBuilder builder = new StringBuilder(100);
                builder.append(prefix)
                    .append(delimiter)
                    .append(key);

                // With prefix "logmon" and key "client.id", "logmon.client.id" wins over
                // "client.id"; the copied key is always unprefixed.
                String precedenceValue = original.getProperty(builder.toString());
                if (precedenceValue != null) {
                    this.propFile.put(key, precedenceValue);
                } else {
                    // A key found under neither name is left out of the result.
                    String defaultValue = this.original.getProperty(key);
                    if (defaultValue != null) {
                        this.propFile.put(key, defaultValue);
                    }
                }
            }

            // Running again over an unchanged original gives the same result, since each put
            // overwrites the previous value.
            return this;
        }
        
        /**
         * Returns the live object, which stays empty until buildWithOverwrite has run.
         */
        public Properties getFinalPropertyFile(){
            return this.propFile;
        }
    }
}
