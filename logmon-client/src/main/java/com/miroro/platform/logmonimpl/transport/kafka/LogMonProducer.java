/*
 * Sends log messages to one Kafka topic through the kafka.javaapi producer, keeping
 * LogMonTopicStats counters and exposing Kafka's own per-topic metrics. The constructor builds the
 * producer from the given properties and looks up the metrics registered for its client id. Single
 * messages go through the base class send, which calls internalSend, while batches are built and
 * counted here. close shuts the producer and sets the shared closed flag, after which both send
 * paths count messages as dropped.
 */
package com.miroro.platform.logmonimpl.transport.kafka;

import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.common.QueueFullException;
import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;
import kafka.producer.ProducerTopicMetrics;
import kafka.producer.ProducerTopicStats;
import kafka.producer.ProducerTopicStatsRegistry;

public class LogMonProducer extends AbstractKafkaLogMonProducer{

	/**
	 * Kafka producer variable which will be uses underneath
	 */
	private Producer<String,String> kafkaProducer;

	/**
	 * The kafka statistics registered for this producer's client id
	 */
	private ProducerTopicStats topicStats = null;

	/**
	 * Parameterized constructor which will be used by the factory method to create elements
	 */
	public LogMonProducer(String topic, Properties props) {
		super(topic, props);

		ProducerConfig config = new ProducerConfig(props);
		this.kafkaProducer = new Producer<String, String>(config);
		// getTopicStats later reads this object, keyed by the topic name.
		this.topicStats = ProducerTopicStatsRegistry.getProducerTopicStats(config.clientId());
		this.logmonTopicStats = new LogMonTopicStats();
	}

	/**
	 * This method does the core kafka logic of sending the message.
	 */
	public void internalSend(String key, String mesg) throws Exception {
		// Exceptions from the producer reach the base send, which counts the message as dropped
		// and logs the error.
		KeyedMessage<String, String> keyedMsg =new KeyedMessage<String, String>(this.topic, mesg);
		this.kafkaProducer.send(keyedMsg);
	}

	/**
	 * Method to send a list of message together to Kafka
	 */
	public void send(List<String> mesgs) {

		//Drop the whole batch if the transport is already closed
		if(this.closed.get()){
			InternalLogger.info(InternalLogger.SHUTDOWN_ERROR, "Data Loss - Kafka Transport closed already, cannot transfer message to brokers");
			// A null batch is still logged as data loss but adds nothing to the counter.
			if(mesgs != null){
				this.logmonTopicStats.dropMessagesCounter.addAndGet(mesgs.size());
			}
			return;			
		}

		// Closed state is checked before empty input, so an empty batch after close still logs the
		// loss message.
		if(mesgs == null || mesgs.isEmpty()){
			return;
		}
		final List<KeyedMessage<String, String>> keyedMsgs = new ArrayList<KeyedMessage<String, String>>(mesgs.size());
		for(String mesg : mesgs){
			KeyedMessage<String, String> keyedMsg =new KeyedMessage<String, String>(this.topic, mesg);
			keyedMsgs.add(keyedMsg);

			// Messages are counted as sent while the batch is built, before the send happens; if
			// the send then fails, the same messages are also added to the drop counter, so a
			// failed batch of 3 raises both messageCount and dropMessagesCounter by 3.
			this.logmonTopicStats.messageCount.getAndIncrement();
			this.logmonTopicStats.messageSize.addAndGet(mesg.getBytes().length);
		}

		//Another check
		if(this.closed.get()){
			// close can run on another thread while the batch is built, so the flag is checked
			// again just before sending.
			InternalLogger.info(InternalLogger.SHUTDOWN_ERROR, "Data Loss - Kafka Transport closed already, cannot transfer message to brokers");
			this.logmonTopicStats.dropMessagesCounter.addAndGet(mesgs.size());
			return;			
		}

		// A QueueFullException is logged under its own code and any other failure as a send error;
		// both count the whole batch as dropped.
		try{
			this.kafkaProducer.send(keyedMsgs);
		}catch(QueueFullException qfx){
			this.logmonTopicStats.dropMessagesCounter.addAndGet(mesgs.size());
			InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_QUEUE_FULL, qfx);
		}catch(Exception e){
			this.logmonTopicStats.dropMessagesCounter.addAndGet(mesgs.size());
			InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_SEND, e);
		}
	}

	/**
	 * This method is used to properly shutdown producer & connection .
	 */
	public void close(){
		if(this.kafkaProducer != null){
		    this.kafkaProducer.close();
		}
		// compareAndSet leaves the flag true if close is called again, and it is set even when
		// there is no producer.
		this.closed.compareAndSet(false, true);
	}

	/***
	 * Get statistics of the producer
	 */
	@Override
	public Map<String,String> getTopicStats(){
		// When Kafka holds no metrics for this topic yet, the map gets a single NOT_FOUND entry
		// instead.
		ProducerTopicMetrics metric = this.topicStats.getProducerTopicStats(this.getTopic());
		Map<String, String> stats = new HashMap<String, String>();
		if(metric != null){
			// Rates are one-minute rates shown with two decimals, so 12.3456 becomes "12.35".
			DecimalFormat twoDForm = new DecimalFormat("#0.00");
			stats.put("kafkaMessageRate", twoDForm.format(metric.messageRate().oneMinuteRate()).toString());
			stats.put("kafkaMessageCount", String.valueOf(metric.messageRate().count()));
			stats.put("kafkaByteRate", twoDForm.format(metric.byteRate().oneMinuteRate()).toString());
			stats.put("kafkaByteCount", String.valueOf(metric.byteRate().count()));
			stats.put("kafkaDroppedMessageRate", twoDForm.format(metric.droppedMessageRate().oneMinuteRate()).toString());
			stats.put("kafkaDroppedMessageCount", String.valueOf(metric.droppedMessageRate().count()));
		}else{
			stats.put("NO_STATS_FOR_CLIENT_ID_"+this.getTopic(), "NOT_FOUND");
		}
		return stats;
	}
	
	@Override
	public String getTopic(){
		return this.topic;
	}
}
