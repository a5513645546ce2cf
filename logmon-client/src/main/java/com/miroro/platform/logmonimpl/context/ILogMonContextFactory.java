package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;
import com.miroro.platform.logmonimpl.transport.LogMessageTransport;

/**
 * Single point that chooses the builder, serializer and transport classes. In
 * DefaultLogMonContextFactory, the serializer ignores the transport argument, and
 * getMessageTransport may return null.
 */
public interface ILogMonContextFactory {

	/**
	 * @return An instance of the log message builder
	 */
	public abstract LogMessageBuilder createMessageBuilder();

	/**
	 * @return An instance of the log message builder
	 */
	public abstract LogMessageBuilder createMessageBuilder(long ts,
			String clientVerSignature);

	/**
	 * @param ctx
	 * @param start
	 * @return An instance of the log message builder
	 */
	public abstract LogMessageBuilder createMessageBuilder(ICallCtx ctx,
			boolean start);

	/**
	 * Create a message serializer
	 * 
	 * @param builder
	 *            The builder of the message
	 * @param transport
	 *            The message transport
	 * @return The message serializer
	 */
	public abstract LogMessageSerializer createMessageSerializer(
			LogMessageBuilder builder, LogMessageTransport transport);

	/**
	 * @return An instance of the log message transport
	 */
	public abstract LogMessageTransport getMessageTransport();

}
