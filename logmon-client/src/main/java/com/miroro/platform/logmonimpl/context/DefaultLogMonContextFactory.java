/*
 * Sets up the log-message pipeline: a dual transport that pairs a local file writer with a Kafka
 * sender, plus factory methods for message builders and the text serializer. The constructor
 * registers the factory as a listener with the global context, and finishInitialization then
 * builds the transport. Until that call succeeds, getMessageTransport returns null.
 */
package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;
import com.miroro.platform.logmonimpl.serde.LogMonV1TextSerializer;
import com.miroro.platform.logmonimpl.transport.AsyncFileFlusher;
import com.miroro.platform.logmonimpl.transport.LogMessageTransport;
import com.miroro.platform.logmonimpl.transport.LogMonDualTransport;
import com.miroro.platform.logmonimpl.transport.LogMonV1TextWriter;
import com.miroro.platform.logmonimpl.transport.kafka.LogMonKafkaTransport;

/**
 * The log mon context factory that defines all types of the classes to use
 * for constructing the messages.
 *  
 */
final class DefaultLogMonContextFactory implements ILogMonContextFactory, LogMonContextListener {

	/**
	 * Stays null if finishInitialization has not run or threw before assignment.
	 */
	private LogMessageTransport m_transport = null;

	public DefaultLogMonContextFactory() {
		GlobalLogMonContext.INSTANCE.register(this);
	}

	public void finishInitialization() {
		try {
			InternalLogger.info(InternalLogger.INIT_TRACE, "Transport Initilization started");
			// Either side may be null: the file side when local writing is off, the Kafka side
			// when its setup failed.
			m_transport = new LogMonDualTransport(setupLogFileTransport(), setupKafkaTransport());
		} catch (Throwable th) {
			// Any failure is logged and swallowed, so startup continues with m_transport left
			// unchanged.
			InternalLogger.error(InternalLogger.INIT_TRACE,"Transport Initilization Failed",th);
		} 
	}

	/**
	 * Create a log file transport writer
	 * 
	 * @return The object reference - may be null if writting is not enabled
	 */
	private LogMessageTransport setupLogFileTransport() {
		String filename = GlobalLogMonContext.INSTANCE.getLogFileName();
		
		long maxFileSize = GlobalLogMonContext.INSTANCE.getMaxLogFilesize();
		// File name and size are read first but used only when local writing is on.
		if (!GlobalLogMonContext.INSTANCE.isLocalFileWritingOff()) {
			return new LogMonV1TextWriter(new AsyncFileFlusher(filename, maxFileSize));
		} else {
			return null;
		}
	}
	
	public LogMessageTransport setupKafkaTransport() {
		try {
			LogMonKafkaTransport kafkaTransport = new LogMonKafkaTransport();
			// If initialize throws, null is returned instead, so the dual transport is still built
			// with only the file side.
			kafkaTransport.initialize();
			return kafkaTransport;
		} catch (Throwable th) {
			InternalLogger.error(InternalLogger.INIT_TRACE,"Kafka transport Initilization Failed",th);
			return null;
		}
		
	}
	
	public LogMessageBuilder createMessageBuilder() {
		return new LogMessageBuilder();
	}

	public LogMessageBuilder createMessageBuilder(long ts, String clientVerSignature) {
		return new LogMessageBuilder(ts, clientVerSignature);
	}

	public LogMessageBuilder createMessageBuilder(ICallCtx callCtxImpl, boolean started) {
		return new LogMessageBuilder(callCtxImpl, started);
	}

	public LogMessageSerializer createMessageSerializer(LogMessageBuilder builder, LogMessageTransport transport) {
		return new LogMonV1TextSerializer(builder);
	}

	public LogMessageTransport getMessageTransport() {
		return m_transport;
	}
}
