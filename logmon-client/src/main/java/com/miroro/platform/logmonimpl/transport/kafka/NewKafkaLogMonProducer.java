/*
 * Sends log messages to one Kafka topic through the Java producer client and reports that topic's
 * send rates. Messages go out one at a time, and each send waits for the broker's acknowledgement.
 * The closed flag it shares with the parent class decides whether a batch is sent or counted as
 * dropped, and close sets that flag after shutting the producer down.
 */
package com.miroro.platform.logmonimpl.transport.kafka;

import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Producer of the newer Java API (kafka-clients 0.8.2, bootstrap.servers).
 */
public class NewKafkaLogMonProducer extends AbstractKafkaLogMonProducer {

	/**
	 * Kafka producer variable which will be uses underneath
	 */
	private final KafkaProducer<String, String> kafkaProducer;

	public NewKafkaLogMonProducer(String topic, Properties props) {
		super(topic, props);
		this.kafkaProducer = new KafkaProducer<String, String>(props, new StringSerializer(), new StringSerializer());
	}

	/**
	 * The producer's rates for this topic, named as LogMonProducer names
	 * them.
	 */
	@Override
	public Map<String, String> getTopicStats() {
		Map<String, Double> metrics = new HashMap<String, Double>();
		for (Map.Entry<MetricName, ? extends Metric> metric : this.kafkaProducer.metrics().entrySet()) {
			// Metrics without a topic tag give null here, so only this topic's metrics are kept.
			if (this.topic.equals(metric.getKey().tags().get("topic"))) {
				metrics.put(metric.getKey().name(), metric.getValue().value());
			}
		}
		Map<String, String> stats = new HashMap<String, String>();
		if (metrics.isEmpty()) {
			// For topic "app" the result is the single entry NO_STATS_FOR_CLIENT_ID_app=NOT_FOUND.
			stats.put("NO_STATS_FOR_CLIENT_ID_" + this.getTopic(), "NOT_FOUND");
			return stats;
		}
		DecimalFormat twoDForm = new DecimalFormat("#0.00");
		stats.put("kafkaMessageRate", twoDForm.format(value(metrics, "record-send-rate")));
		stats.put("kafkaByteRate", twoDForm.format(value(metrics, "byte-rate")));
		stats.put("kafkaDroppedMessageRate", twoDForm.format(value(metrics, "record-error-rate")));
		return stats;
	}

	private static double value(Map<String, Double> metrics, String name) {
		Double value = metrics.get(name);
		// A missing, NaN or infinite metric becomes 0, which formats as "0.00"; 3.456 formats as
		// "3.46".
		return value == null || value.isNaN() || value.isInfinite() ? 0 : value;
	}

	/**
	 * Sends and waits for the acknowledgement, so a failure is counted as dropped.
	 */
	@Override
	public void internalSend(String key, String message) throws Exception {
		// get blocks until the broker answers, and a failed send surfaces as an exception thrown
		// from get.
		this.kafkaProducer.send(new ProducerRecord<String, String>(this.topic, key, message)).get();
	}

	@Override
	public void send(List<String> mesgs) {
		// Once closed, every message in the batch adds to the drop counter; a null batch adds
		// nothing.
		if (this.closed.get()) {
			InternalLogger.info(InternalLogger.SHUTDOWN_ERROR, "Data Loss - Kafka Transport closed already, cannot transfer message to brokers");
			if (mesgs != null) {
				this.logmonTopicStats.dropMessagesCounter.addAndGet(mesgs.size());
			}
			return;
		}
		if (mesgs == null || mesgs.isEmpty()) {
			return;
		}
		for (String mesg : mesgs) {
			send(null, mesg);
		}
	}

	@Override
	public void close() {
		this.kafkaProducer.close();
		// compareAndSet leaves the flag true on repeated close calls.
		this.closed.compareAndSet(false, true);
	}
}
