/*
 * Implements the Logger interface on top of BaseLoggerImpl. Each level method creates a builder,
 * sets severity or level, and calls _log. Direct calls resolve class, method and line through the
 * stack-based trace point lookup. Forwarded calls instead take the location from their caller.
 * _log then adds the arguments, copies the message to the textual logger with this instance as
 * channel factory, and hands the builder to LogManager. The printf variants first check the
 * per-class debug context, then wrap plain arguments as numbered LogVars.
 */
package com.miroro.platform.logmonimpl.facade;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.logmonimpl.LogManager;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;

import java.util.ArrayList;

public final class LoggerImpl extends BaseLoggerImpl implements Logger {
	public LoggerImpl(Class<?> clz) {
		super(clz);
	}

	public LoggerImpl() {
		super();
	}

	@Override
	public void error(String logid, Object... args) {
		// error and warn apply no level check; info below returns early when info logging is off.
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		builder.setSeverityError();
		_log(builder, logid, args, true);
	}
	
	@Override
	public void warn(String logid, Object... args) {
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		builder.setSeverityWarn();
		_log(builder, logid, args, true);		
	}

	@Override
	public void info(String logid, Object... args) {
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		if (!builder.isInfoLoggingEnabled())
			return;
		builder.setSeverityInfo();
		_log(builder, logid, args, true);		
	}

	@Override
	public void forwardedError(String className, String methodName, String logId, Object... args) {
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		builder.setSeverityError();
		// The location is set only when both names are given, with class hash 0, line -1 and trace
		// hash 0; withLocation false means no stack walk happens.
		if (className != null && methodName != null)
			builder.setLocation(className, 0, methodName, -1, logId, 0);
		builder.setLogId(logId, 0);
		_log(builder, logId, args, false);
	}

	@Override
	public void forwardedWarn(String className, String methodName, String logId, Object... args) {
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		builder.setSeverityWarn();
		if (className != null && methodName != null)
			builder.setLocation(className, 0, methodName, -1, logId, 0);
		builder.setLogId(logId, 0);
		_log(builder, logId, args, false);
	}

	@Override
	public void forwardedInfo(String className, String methodName, String logId, Object... args) {
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		if (!builder.isInfoLoggingEnabled())
			return;
		builder.setSeverityInfo();
		if (className != null && methodName != null)
			builder.setLocation(className, 0, methodName, -1, logId, 0);
		builder.setLogId(logId, 0);
		_log(builder, logId, args, false);
	}

	private void _log(LogMessageBuilder builder, String logId, Object[] args, boolean withLocation) {

		if (builder.isLoggingDisabled())
			return;

		if (withLocation) {
			// A null logId is rejected here because trace points are keyed on the identity of the
			// logId string.
			if (logId == null) {
				InternalLogger.error(InternalLogger.INVALID_LOG_ID, "The logId cannot be null, log message ignored");
				return;
			}
			TracePoint tracePoint = _locateTracePoint(logId);
			// The lookup returns null once stack computation is disabled for this logger
			// (third-party or wrapper caller, or too many concatenated messages); the logId is
			// then sent with hash 0.
			if (tracePoint != null) {
				builder.setLocation(m_className, m_classIdHash, tracePoint.getMethodName(), tracePoint.getLineNumber(), logId, tracePoint.getHash());
				builder.setLogId(logId, tracePoint.getHash());
			} else
				builder.setLogId(logId, 0);
		}

		builder.build(args);

		// The textual copy is made before the isLoggingEnabled check, so it does not depend on
		// structured logging being on.
		if (builder.isTextualLoggingEnabled())
			builder.forkToTextualLogger(false, this);

		if (!builder.isLoggingEnabled())
			return;

		// Transaction context is attached without an explicit call context, unlike the
		// CallLoggerImpl paths.
		builder.buildTxContext();

		LogManager.handleLogging(builder);
	}

	/**
	 * 
	 * splits args into LogVars and other "generic" args, which are then assigned
	 * $0...$n values
	 * 
	 * @param args
	 * @return varArgs split
	 */
	private Object[] splitArgs(Object... args) {
		// Null or empty input yields null rather than an empty array.
		if (args == null || args.length == 0)
			return null;
		ArrayList<Object> list = new ArrayList<Object>();
		int i = 0;
		// Only plain values advance the counter: ("a", someLogVar, ex, 5) becomes [$0="a",
		// someLogVar, ex, $1=5].
		for (Object o : args) {
			if (o instanceof Throwable)
				list.add(o);
			else if (o instanceof LogVar<?>)
				list.add(o);
			else
				list.add(LogVar.with("$" + i++, o));
		}
		return list.toArray(new Object[list.size()]);
	}

	@Override
	public void debugPrintf(String msg, Object... arg) {
		// The level check comes before any builder is created, so disabled levels skip the builder
		// and the stack walk.
		if (!isDebugEnabled())
			return;
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		builder.setLevelDebug();
		// The format string doubles as the logId, so the trace point lookup is keyed on that exact
		// string instance.
		_log(builder, msg, splitArgs(arg), true);
	}

	@Override
	public void finerPrintf(String msg, Object... arg) {
		if (!isFinerEnabled())
			return;
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		builder.setLevelFine();
		_log(builder, msg, splitArgs(arg), true);
	}

	@Override
	public void finestPrintf(String msg, Object... arg) {
		if (!isFinestEnabled())
			return;
		LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
		builder.setLevelFinest();
		_log(builder, msg, splitArgs(arg), true);
	}
}
