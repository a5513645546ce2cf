/*
 * Adapts SLF4J logging calls to the logmon pipeline. Each level method first decides whether its
 * level is enabled. It then gets a message builder from the static context factory, sets the level
 * or severity, and wraps the arguments with injectArgs. Everything goes to _log, which attaches
 * the trace point found for the format string, builds the message, and sends it to the textual
 * logger, to LogManager, or to both. Whether the logger counts as third party, and its minimum
 * level, are fixed at construction from GlobalLogMonContext.
 */
package com.miroro.platform.logmonimpl.facade;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.LogManager;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;

import java.util.ArrayList;

import org.slf4j.helpers.MarkerIgnoringBase;

public final class LogmonSLF4JLogger extends MarkerIgnoringBase {

    private static final long serialVersionUID = -632788891211436180L;

    /**
     * Per-name helper that supplies the class name, class id hash, trace point lookup and the
     * finer and debug switches; it is also handed to the textual logger when _log forks a message
     * there.
     */
    private final BaseLoggerImpl loggerImpl;

    /**
     * Numeric levels compared in isLevelEnabled, where 10 and 0 stand for debug and trace below
     * these three.
     */
    private static final int LOG_LEVEL_INFO = 20;
    private static final int LOG_LEVEL_WARN = 30;
    private static final int LOG_LEVEL_ERROR = 40;

    /**
     * Computed once by setupMinLevel as 20 for ordinary loggers and 20 or 30 for third-party ones,
     * so later changes to the global third-party setting do not reach a logger that already
     * exists.
     */
    private final int currentLogLevel;
    private final boolean is3rdpartyPackage;
    /**
     * When true, _log sends messages only to the textual logger and never passes them to
     * LogManager.
     */
    private final boolean doNotUseTransport;

    /**
     * The constructor
     */
    public LogmonSLF4JLogger(Class<?> clz) {
        // The canonical name is null for classes that have none, such as anonymous or local
        // classes, and that null becomes the logger name.
        this(clz.getCanonicalName());
    }

    public LogmonSLF4JLogger(String name) {
        this(name, false);
    }

    public LogmonSLF4JLogger(String name, boolean noTransport) {
        // name is the protected field inherited from the SLF4J base class, read back by getName.
        this.name = name;
        doNotUseTransport = noTransport;
        // Order matters here: loggerImpl must exist before checkIs3rdParty reads its class name,
        // and is3rdpartyPackage must be set before setupMinLevel reads it.
        loggerImpl = new BaseLoggerImpl(name);
        is3rdpartyPackage = checkIs3rdParty();
        currentLogLevel = setupMinLevel();
    }

    private boolean checkIs3rdParty() {
        // Decided from the class name held by loggerImpl, which comes from the name given to the
        // constructor.
        return GlobalLogMonContext.INSTANCE.is3rdPartyClass(loggerImpl.m_className);
    }

    /**
     * For a 3rd party logger, the minimum level depends on whether 3rd party info logging is enabled
     */
    private int setupMinLevel() {
        // Example: a third-party logger with third-party info disabled gets 30, so info calls are
        // dropped while warn (30) and error (40) still pass.
        return is3rdpartyPackage ? (GlobalLogMonContext.INSTANCE.isThirdPartyInfoEnabled() ? LOG_LEVEL_INFO : LOG_LEVEL_WARN) : LOG_LEVEL_INFO;
    }

    /**
     * Shared tail of every level method; logId is the message or format string, and args have
     * already been wrapped by injectArgs.
     */
    private void _log(final LogMessageBuilder builder, final String logId, final Object... args) {

        // Checked first so that a disabled builder costs no trace point lookup and no message
        // building.
        if (builder.isLoggingDisabled()) {
            return;
        }

        if (logId == null) {
            InternalLogger.error(InternalLogger.INVALID_LOG_ID, "The logId cannot be null, log message ignored");
            return;
        }

        // The trace point found for this logId supplies method name, line and hash; without one
        // the id is recorded with hash 0 and no location.
        final TracePoint tracePoint = loggerImpl._locateTracePoint(logId);
        if (tracePoint != null) {
            builder.setLocation(loggerImpl.getClassName(), loggerImpl.getClassIdHash(), tracePoint.getMethodName(), tracePoint.getLineNumber(),
                    logId, tracePoint.getHash());
            builder.setLogId(logId, tracePoint.getHash());
        } else {
            builder.setLogId(logId, 0);
        }

        // build the message from the arguments
        builder.build(args);
        // Textual output happens whenever transport is off, even if the builder reports textual
        // logging as disabled.
        if ((doNotUseTransport || builder.isTextualLoggingEnabled())) {
            builder.forkToTextualLogger(true, loggerImpl);
        }
        // transform the high-level logs to the low-level data container and pass to the transport-specific logger
        if (!doNotUseTransport && builder.isLoggingEnabled()) {
            // The transaction context is built only on the transport path, just before the builder
            // is handed to LogManager.
            builder.buildTxContext();
            LogManager.handleLogging(builder);
        }
    }

    /**
     * Wraps each plain argument as a LogVar named "$" plus a counter, and leaves Throwables and
     * existing LogVars as they are; the counter advances only for wrapped values. Example: (ex,
     * "a", v, 5) becomes (ex, $0="a", v, $1=5). A single null argument becomes $0 with a null
     * value.
     */
    private Object[] injectArgs(final Object... args) {
        ArrayList<Object> list = new ArrayList<Object>();
        int i = 0;
        for (Object o : args) {
            if (o instanceof Throwable) {
                list.add(o);
            } else if (o instanceof LogVar) {
                list.add(o);
            } else {
                list.add(LogVar.with("$" + i++, o));
            }
        }
        return list.toArray(new Object[list.size()]);
    }

    /**
     * Is the given log level currently enabled?
     * 
     * @param logLevel
     *            is this level enabled?
     */
    private boolean isLevelEnabled(int logLevel) {
        // Levels at or above the minimum pass. Below it, only 10 and 0 get a second chance from
        // the per-class debug and trace switches; for example, level 20 on a logger whose minimum
        // is 30 returns false.
        if (logLevel >= currentLogLevel) {
            return true;
        } else {
            // look at the fine-grained class settings (10 = debug, 0 = trace)
            if (logLevel == 10) {
                return isDebugEnabled();
            } else if (logLevel == 0) {
                return isTraceEnabled();
            }
            return false;
        }
    }

    public boolean isTraceEnabled() {
        // Trace maps to the finer switch in loggerImpl, matching setLevelFine in the trace
        // methods.
        return loggerImpl.isFinerEnabled();
    }

    public void trace(String format, Object param1) {
        if (!isTraceEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelFine();
        _log(builder, format, injectArgs(param1));
    }

    public void trace(String format, Object param1, Object param2) {
        if (!isTraceEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelFine();
        _log(builder, format, injectArgs(param1, param2));
    }

    public void trace(String format, Object... argArray) {
        if (!isTraceEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelFine();
        _log(builder, format, injectArgs(argArray));
    }

    public final boolean isDebugEnabled() {
        return loggerImpl.isDebugEnabled();
    }

    public void debug(String msg) {
        if (!isDebugEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelDebug();
        _log(builder, msg);
    }

    public void debug(String format, Object param1) {
        if (!isDebugEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelDebug();
        _log(builder, format, injectArgs(param1));
    }

    public void debug(String format, Object param1, Object param2) {
        if (!isDebugEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelDebug();
        _log(builder, format, injectArgs(param1, param2));
    }

    public void debug(String format, Object... arg) {
        if (!isDebugEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelDebug();
        _log(builder, format, injectArgs(arg));
    }

    public boolean isInfoEnabled() {
        // Third-party loggers use their own minimum level, while all others follow only the global
        // info switch.
        return is3rdpartyPackage ? isLevelEnabled(LOG_LEVEL_INFO) : GlobalLogMonContext.INSTANCE.isInfoEnabled();
    }

    public void info(String msg) {
        if (!isInfoEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityInfo();
        _log(builder, msg);
    }

    public void info(String format, Object arg) {
        if (!isInfoEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityInfo();
        if (!isLevelEnabled(LOG_LEVEL_INFO)) {
            return;
        }
        _log(builder, format, injectArgs(arg));
    }

    public void info(String format, Object arg1, Object arg2) {
        if (!isInfoEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityInfo();
        if (!isLevelEnabled(LOG_LEVEL_INFO)) {
            return;
        }
        _log(builder, format, injectArgs(arg1, arg2));
    }

    public void info(String format, Object... argArray) {
        if (!isInfoEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityInfo();
        if (!isLevelEnabled(LOG_LEVEL_INFO)) {
            return;
        }
        _log(builder, format, injectArgs(argArray));
    }

    public final boolean isWarnEnabled() {
        // Because the minimum level is always 20 or 30, a warn level of 30 passes the first
        // comparison for every instance.
        return isLevelEnabled(LOG_LEVEL_WARN);
    }

    public void warn(String format, Object arg) {
        // Warn and error methods obtain the builder and set severity before the level check, so a
        // builder is requested even when the check returns.
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityWarn();
        if (!isLevelEnabled(LOG_LEVEL_WARN)) {
            return;
        }
        _log(builder, format, injectArgs(arg));
    }

    public void warn(String format, Object arg1, Object arg2) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityWarn();
        if (!isLevelEnabled(LOG_LEVEL_WARN)) {
            return;
        }
        _log(builder, format, injectArgs(arg1, arg2));
    }

    public final boolean isErrorEnabled() {
        return isLevelEnabled(LOG_LEVEL_ERROR);
    }

    public void error(String format, Object arg) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityError();
        if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
            return;
        }
        _log(builder, format, injectArgs(arg));
    }

    public void error(String format, Object arg1, Object arg2) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityError();
        if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
            return;
        }
        _log(builder, format, injectArgs(arg1, arg2));
    }

    private LogMessageBuilder getLogMessageBuilder() {
        // Called once per log call; the builder is configured and consumed within that call.
        return LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
    }

    @Override
    public void trace(String msg) {
        if (!isTraceEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelFine();
        _log(builder, msg);
    }

    @Override
    public void trace(String msg, Throwable t) {
        if (!isTraceEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelFine();
        // The Throwable passes through injectArgs unchanged, so build receives it as a Throwable
        // rather than as a "$0" variable.
        _log(builder, msg, injectArgs(t));
    }

    @Override
    public void debug(String msg, Throwable t) {
        if (!isDebugEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setLevelDebug();
        _log(builder, msg, injectArgs(t));
    }

    @Override
    public void info(String msg, Throwable t) {
        if (!isInfoEnabled()) {
            return;
        }
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityInfo();
        if (!isLevelEnabled(LOG_LEVEL_INFO)) {
            return;
        }
        _log(builder, msg, injectArgs(t));
    }

    @Override
    public void warn(String msg) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityWarn();
        // No level check runs in this overload; only the builder checks inside _log filter the
        // message.
        _log(builder, msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityWarn();
        if (!isLevelEnabled(LOG_LEVEL_WARN)) {
            return;
        }
        _log(builder, msg, injectArgs(t));
    }

    @Override
    public void error(String msg) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityError();
        _log(builder, msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityError();
        if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
            return;
        }
        _log(builder, msg, injectArgs(t));
    }

    @Override
    public void warn(String format, Object... arguments) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityWarn();
        if (!isLevelEnabled(LOG_LEVEL_WARN)) {
            return;
        }
        _log(builder, format, injectArgs(arguments));
    }

    @Override
    public void error(String format, Object... arguments) {
        LogMessageBuilder builder = getLogMessageBuilder();
        builder.setSeverityError();
        if (!isLevelEnabled(LOG_LEVEL_ERROR)) {
            return;
        }
        _log(builder, format, injectArgs(arguments));
    }
}
