/*
 * Adapts the transport contract to AsyncFileFlusher by handing it each message's string form. The
 * message builder's synchronous flag picks submitAndWait or submit, and shutdown is passed through
 * to the flusher.
 */
package com.miroro.platform.logmonimpl.transport;

import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;

import java.io.OutputStream;

/*
 * In fact, this class is like bridge to pass a text message to AsyncFileFlusher.
 */
public final class LogMonV1TextWriter implements LogMessageTransport {

	private AsyncFileFlusher flusher;
	
	/**
	 * @param fileFlusher
	 */
	public LogMonV1TextWriter(AsyncFileFlusher fileFlusher){
		flusher = fileFlusher;
	}
	
	@Override
	public void outputMessage(LogMessageSerializer serializer) {
		if(flusher != null) {
			// The flag is read from the serializer's builder, so the serializer must already hold
			// a built message.
			if (serializer.getBuilder().isSynchronousMessage()) {
				flusher.submitAndWait(serializer.getOutputAsString());
			} else {
				flusher.submit(serializer.getOutputAsString());
			}
		} else {
			InternalLogger.error(InternalLogger.FILE_FLUSH_SUBMIT , "File transport is not enabled");
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return null;
	}

	@Override
	public void shutdown() {
		// With no flusher this does nothing; otherwise the flusher drains its queue to the file
		// and closes it before returning.
		if(flusher != null) {
			flusher.shutdown();
		}
	}
}
