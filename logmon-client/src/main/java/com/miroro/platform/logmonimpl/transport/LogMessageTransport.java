/*
 * Contract for log sinks: accept a serialized message, expose an output stream, and shut down.
 */
package com.miroro.platform.logmonimpl.transport;

import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;

import java.io.OutputStream;

public interface LogMessageTransport {

	void outputMessage(LogMessageSerializer ser);
	OutputStream getOutputStream();
	void shutdown();
	
}
