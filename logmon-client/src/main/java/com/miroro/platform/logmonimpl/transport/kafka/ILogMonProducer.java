/*
 * Declares the producer operations the Kafka transport offers: single and batch sends, closing,
 * Kafka topic metrics as strings, and swapping out the message counters.
 */
package com.miroro.platform.logmonimpl.transport.kafka;

import java.util.List;
import java.util.Map;

public interface ILogMonProducer {
	public void send(String key, String mesg);
	public void send(List<String> mesgs);
	public void close();
	public String toString();
	public Map<String, String> getTopicStats();
	public String getTopic();
	public LogMonTopicStats resetAndGetLogmonStatus();
}
