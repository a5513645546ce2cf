package com.miroro.platform.logmonimpl.transport.kafka;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NewKafkaLogMonProducer extends AbstractKafkaLogMonProducer {

	/**
	 * Only the superclass checks run; no producer or connection is created.
	 */
	public NewKafkaLogMonProducer(String topic, Properties props) {
		super(topic, props);
	}

	@Override
	public Map<String, String> getTopicStats() {
		return null;
	}

	@Override
	public void internalSend(String key, String message) throws Exception {
	}

	@Override
	public void send(List<String> mesgs) {
	}

	@Override
	public void close() {
	}

	

}
