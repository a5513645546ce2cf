/*
 * Static entry points for call-level logging: each method gets a message builder from the static
 * context factory, fills in severity, fields and transaction data for a call context, and funnels
 * into _log. _log adds the argument arrays, may copy error messages to the textual logger through
 * one shared channel factory named after V1LoggerImpl, and passes the builder to LogManager.
 * callStarted and callEnded bracket a call on the same ICallCtx, and callEnded also reports the
 * transaction to the heartbeat generator.
 */
package com.miroro.platform.logmonimpl.facade;

import com.miroro.platform.logging.client.heartbeat.TransactionHeartbeatGenerator;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.LogManager;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.context.ICallCtx;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;

public class CallLoggerImpl {

	/**
	 * channel factory used when forking messages to the textual logger
	 */
	private static BaseLoggerImpl s_channelFactory = new BaseLoggerImpl(V1LoggerImpl.class);

	/*
	 * Logs an exception without a call context.
	 */
	public static void logBackwardCompatibleException(Throwable e) {
		logException(null, e);
	}

	public static void logError(ICallCtx ctx, String msg, LogVar<?>... lv) {
		LogMessageBuilder builder;
		// A null ctx selects the context-free builder; otherwise the builder is created for that
		// ctx with the flag false, unlike callStarted, which passes true.
		builder = ctx == null ? LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder() : LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder(ctx, false);
		if (builder.isLoggingDisabled())
			return;
		builder.setSeverityError();
		builder.setV1Msg(msg);
		builder.buildTxContext(ctx);
		// Errors pass doConsole true, so they may also be copied to the textual logger.
		_log(builder, lv, null, true);
	}

	/**
	 * Type is fixed as EXCEP, and the class name of the exception is logged
	 * as an additional field; the exception message becomes the message text.
	 *   
	 */
	public static void logException(ICallCtx ctx, Throwable e) {
		// A null throwable logs nothing at all.
		if (e == null)
			return;
		try {
			LogMessageBuilder builder =
					ctx == null ? LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder() : LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder(ctx, false);
				if (builder.isLoggingDisabled())
					return;
				builder.setSeverityError();
				builder.setV1Fields("EXCEP", "EXCEP", e.getClass().getName(), null);
				// Appending "" turns a null exception message into the text "null" instead of
				// passing null.
				builder.setV1Msg(e.getMessage() + "");
				builder.buildTxContext(ctx);
				// The context's log vars are added first, then the exception itself as a separate
				// argument array.
				_log(builder, ctx != null ? ctx.getLogVars() : null, new Object[] {e}, true);
		}
		catch (Throwable th) {
			// Failures while logging are printed and reported internally but never reach the
			// caller.
			th.printStackTrace();
			handleException(th);
		}		
	}

	public static void callStarted(ICallCtx ctx, String callLevel, String callGroup, LogVar<?>[] logVars) {
		// callStarted performs no disabled check of its own; _log's enabled and silent-start
		// checks decide whether anything is sent.
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder(ctx, true);
		builder.setV1Fields(null, callLevel, callGroup, null);
		builder.buildTxStart(ctx);
		_log(builder, logVars, null, false);
	}

	public static void callEnded(ICallCtx ctx, boolean success, String reason) {
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder(ctx, false);
		builder.buildTxEnd(ctx, success);
		// ctx must be non-null here because its layer, group and log vars are read directly.
		builder.setV1Fields(null, ctx.getLayer(), ctx.getGroup(), reason);
		if (!builder.isLoggingDisabled())
			TransactionHeartbeatGenerator.logTx(ctx);
		_log(builder, ctx.getLogVars(), null, false);
	}

	protected static void handleException(Throwable th) {
		InternalLogger.error(InternalLogger.CALL_LOGGER_ERROR,  th);
	}

	private static void _log(LogMessageBuilder builder, Object[] args, Object[] args2, boolean doConsole) {
		if (args != null)
			builder.build(args);
		if (args2 != null)
			builder.build(args2);
		if (doConsole)
			if (builder.isTextualLoggingEnabled())
				builder.forkToTextualLogger(false, s_channelFactory);
		// The textual copy above happens before this check, so console output can appear even when
		// structured logging is off.
		if (!builder.isLoggingEnabled())
			return;
		if (builder.isSilentTxStart())
			return;
		LogManager.handleLogging(builder);
	}
}
