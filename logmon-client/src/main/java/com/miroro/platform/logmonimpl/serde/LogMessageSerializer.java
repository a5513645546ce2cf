package com.miroro.platform.logmonimpl.serde;

import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;

/**
 * Interface for serializing log messages.
 */
public interface LogMessageSerializer {

	/**
	 * Serialize the log message.
	 */
	void serializeMessage();

	/**
	 * Get the serialized data as a string
	 */
	String getOutputAsString();

	/**
	 * Return the {@link LogMessageBuilder} associated with this serializer
	 * 
	 * @return The {@link LogMessageBuilder} associated with this serializer
	 */
	LogMessageBuilder getBuilder();

}
