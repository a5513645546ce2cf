/*
 * Discarding transport that ignores messages, exposes no stream and does nothing on shutdown. The
 * private constructor makes getInstance the only way to obtain it.
 */
package com.miroro.platform.logmonimpl.transport;

import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;

import java.io.OutputStream;

public class NullTransport implements LogMessageTransport {
	
	private static NullTransport INSTANCE = new NullTransport();
	private NullTransport(){}
	
	public static NullTransport getInstance() {
	    return INSTANCE;
	}

	
	@Override
	public void outputMessage(final LogMessageSerializer ser) {
		// DO NOTHING
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public void shutdown() {
		// DO NOTHING
	}

}
