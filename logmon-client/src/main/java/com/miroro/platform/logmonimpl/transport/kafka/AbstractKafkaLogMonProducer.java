package com.miroro.platform.logmonimpl.transport.kafka;

import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractKafkaLogMonProducer implements ILogMonProducer{

	//Topic name
	protected String topic = null;
	/**
	 * Volatile so that a swap by resetAndGetLogmonStatus is seen by sending threads at once.
	 */
	protected volatile LogMonTopicStats logmonTopicStats = new LogMonTopicStats();

	//A boolean flag which will be used to identify if the connection is closed or not
	protected final AtomicBoolean closed = new AtomicBoolean(false);
	
	//Property file which contain the main configuration
	protected final Properties configProperties;

	/**
	 * Both arguments are required; an empty topic string is still accepted.
	 */
	public AbstractKafkaLogMonProducer(String topic, Properties props){
		if(topic == null){
			throw new IllegalArgumentException("Topic cannot be null");
		}
		if(props == null){
			throw new IllegalArgumentException("Properties are missing");
		}
		this.topic = topic;
		this.configProperties = props;
	}
	

	/**
	 *
	 * This methods is used to send message to brokers , does a check on whether connection is closed
	 * If it is closed, it logs a data loss error and counts the message as dropped.
	 */
	public void send(String key, String mesg){
		// A null message is ignored without touching any counter.
		if(mesg == null){
			return;
		}
		// Read the stats object once so all counts for this message land in the same snapshot,
		// even if a reset swaps it meanwhile.
		LogMonTopicStats tempStats = this.logmonTopicStats;
		if(this.closed.get()){
			InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "Data Loss - Kafka Transport closed already, cannot transfer message to brokers");
			tempStats.dropMessagesCounter.incrementAndGet();
			return;
		}

		// A failed send is counted as a dropped message
		try {
			this.internalSend(key,mesg);
			// Counted as sent only after internalSend returns without throwing. Size is the byte
			// length in the platform default charset, so "é" counts as 2 bytes under UTF-8.
			tempStats.messageCount.getAndIncrement();
			tempStats.messageSize.addAndGet(mesg.getBytes().length);
		} catch (Exception exception) {
			tempStats.dropMessagesCounter.getAndIncrement();
			InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_MESSAGE_ENQUEUE, exception);
		}
	}

    /**
     * An abstract method which needs to be implemented by subclasses so that they can do actual data
     * handling at their level 
     */
    public abstract void internalSend(String key, String message) throws Exception;

	/**
	 * Sends a list of messages together
	 */
	public abstract void send(List<String> mesgs);

	/**
	 * Used to execute clean shutdown
	 */
	public abstract void close();
	
	/**
	 * This is used to provide custom toString implementation
	 */
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("topic : ").append(this.topic);
		sb.append("\n");
		sb.append("property: ").append(this.configProperties.toString());
		sb.append("\n");
		sb.append("close : ").append(this.closed.get());
		sb.append("\n");
		sb.append("logMonTopicStats: [ ").append(this.logmonTopicStats.toString()).append(" ]");
		return sb.toString();
	}

	@Override
	public String getTopic(){
		return this.topic;
	}

	@Override
	public LogMonTopicStats resetAndGetLogmonStatus(){
		// Sends that already captured the old object may still add to it after it is returned.
		LogMonTopicStats temp = this.logmonTopicStats;
		this.logmonTopicStats = new LogMonTopicStats();
		return temp;
	}
}
