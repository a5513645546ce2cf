package com.miroro.platform.logmonimpl.context;

public interface IChannelFactory {

	/**
	 * Only one channel id exists; getChannel is keyed by this enum.
	 */
	public enum Channels {
		LOG4JBRIDGE
	};

	/**
	 * Provides a channel for the given id. The implementation of the channel depends on the factory
	 * @param chid The channel to provide
	 * @return An implementation of the interface which will log the message to the channel
	 */
	public abstract ILoggerBridge getChannel(Channels chid);
}
