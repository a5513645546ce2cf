package com.miroro.platform.logmon;

public interface Logger {

	/**
	 * The factory holds no state. Each getLogger call on it builds a new LoggerImpl.
	 */
	static final LoggerFactory Factory = new LoggerFactory();

	public void error(String msg, Object... vars);

	public void warn(String msg, Object... vars);

	public void info(String msg, Object... vars);

	/**
	 * Please use finest instead.
	 */
	public void debugPrintf(String msg, Object... vars);

	public void finerPrintf(String msg, Object... vars);

	public void finestPrintf(String msg, Object... vars);

	/**
	 * Check these before building costly vars, so the work is skipped when the level is off.
	 */
	public boolean isDebugEnabled();

	public boolean isFinerEnabled();

	public boolean isFinestEnabled();

	/**
	 * Used to forward ERROR related data to log files. Caller is expected to
	 * prepare a message indicating source of error and logger will append the
	 * error data appropriately in order to develop context linkages in log
	 * files. For example the caller can indicate x rows in JSON DB row
	 * processing failed. The source of error could then be the row number.
	 *
	 * This can only be called with {@link Error}s or {@link Exception}s from
	 * catch blocks.
	 * 
	 * @param sourceOfCapturedError
	 * @param error
	 * @param msg
	 * @param vars
	 */
	void forwardedError(String sourceOfCapturedError, String error,
			String msg, Object... vars);

	/**
	 * This takes the same arguments in the same order as forwardedError: the source first, then
	 * the captured error text, then the message and its vars.
	 */
	void forwardedWarn(String sourceOfCapturedError, String error,
			String msg, Object... vars);

	/**
	 * Used to forward info related data to the logger file. Caller is expected
	 * to prepare a message indication source of the data and logger will append
	 * the data appropriately in order to develop context linkages in log
	 * files.
	 *
	 * @param source
	 * @param identifier
	 * @param msg
	 * @param vars
	 */
	public void forwardedInfo(String source, String identifier,
			String msg, Object... vars);

}
