/*
 * Fans each serialized message out to two transports, Kafka first and then file, so that a failure
 * in one sink does not stop the other. Either transport may be null and is then skipped. Shutdown
 * follows the same order with the same isolation.
 */
package com.miroro.platform.logmonimpl.transport;

import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;
import com.miroro.platform.logmonimpl.transport.kafka.LogMonKafkaTransport;

import java.io.OutputStream;

/*
 * Dual transport in referring to both File and Kafka transport. 
 */
public final class LogMonDualTransport implements LogMessageTransport {

	private LogMessageTransport fileTransport;
	private LogMessageTransport kafkaTransport;
	
	public LogMonDualTransport(LogMessageTransport fileTransport, LogMessageTransport kafkaTransport){
		this.kafkaTransport = kafkaTransport;
		this.fileTransport = fileTransport;
	}
	
	@Override
	public void outputMessage(LogMessageSerializer ser) {
		// Any Throwable from the Kafka side is logged and swallowed here, so the file write below
		// still runs.
		try {
			if (kafkaTransport != null) {
				kafkaTransport.outputMessage(ser);
			}
		} catch (Throwable th) {
			InternalLogger.error(InternalLogger.DUAL_TRANSPORT_KAFKA_ERROR , th);
		}

		try {
			if(fileTransport != null) {
				fileTransport.outputMessage(ser);
			}
		} catch (Throwable th) {
			InternalLogger.error(InternalLogger.DUAL_TRANSPORT_FILE_ERROR , th);
		}
	}

	@Override
	public OutputStream getOutputStream() {
		// Always null, because this transport has no single stream of its own.
		return null;
	}

	
	@Override
	public void shutdown() {
		try {
			if (kafkaTransport != null) {
				kafkaTransport.shutdown();
			}
		} catch (Throwable th) {
			InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "LogMonDualTransport Kafka unexpected  shutdown error", th);
		}
		
		try {
			if(fileTransport!= null) {
				fileTransport.shutdown();
			}
		} catch (Throwable th) {
			InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "LogMonDualTransport File unexpected  shutdown error", th);
		}
	}

	public LogMessageTransport getFileTransport() {
		return fileTransport;
	}

	public LogMonKafkaTransport getKafkaTransport() {
		// The cast is unchecked: it throws ClassCastException if the constructor was given some
		// other LogMessageTransport type, and returns null if it was given null.
		return (LogMonKafkaTransport) kafkaTransport;
	}
		

}
