package com.miroro.platform.logmonimpl.context;

/**
 * An integration inteface with the third party logging factory
 * 
 * 
 */
public interface ILoggerBridge {

	/**
	 * Logs a message with info level
	 * 
	 * @param msg
	 *            The message
	 * @param cause
	 *            The cause, may be null
	 */
	public abstract void info(String msg, Throwable cause);

	public abstract void warn(String msg, Throwable cause);

	public abstract void error(String msg, Throwable cause);

	/**
	 * Full form carrying the level, logger name, timestamp and transaction ids. Though declared
	 * without "public", interface members are implicitly public.
	 */
	abstract void log(int level, String name, Throwable t, String msg,
			long time, String txnId, String startTxnId, String serverGen);

}
