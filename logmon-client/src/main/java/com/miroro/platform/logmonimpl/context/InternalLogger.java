/*
 * Defines the logging client's internal diagnostic codes and writes their messages. Each code
 * takes forwarding, throttling and API-caller flags from its LogMonModule. info and error go
 * through log, which drops repeats within a throttling window and builds the text in
 * formatMessage. log may forward that text to the application Logger with the calling API frame,
 * and may print it with a header to the current InternalLoggingSpec stream. setInternalLogging
 * switches that stream among stderr, stdout, off or a file, and a file is moved to a .1 backup and
 * reopened after about 2 MiB. The spec reference, throttler map, doLogging switch and Logger are
 * static state shared by all callers.
 */
package com.miroro.platform.logmonimpl.context;

import static com.miroro.platform.logmonimpl.context.LogMonModule.*;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public enum InternalLogger implements InternalMessage {

	HEARTBEAT_TASK_ERROR(HEARTBEAT_LOGGER),

	HEARTBEAT_TASK(HEARTBEAT_LOGGER),

	CALL_LOGGER_ERROR(TRANSACTION_LOGGER),

	TRANSACTION_LOGGER_ERROR(TRANSACTION_LOGGER),

	CALL_CONTEXT_REUSE_ENDED(TRANSACTION_LOGGER),

	CALL_CONTEXT_REUSE_OPEN(TRANSACTION_LOGGER),

	INVALID_GUID(TRANSACTION_LOGGER),

	INFO(TRANSACTION_LOGGER),

	HIGH_CARDINALITY_MESSAGE_LITERAL(API),

	STRING_TOO_LONG(API),

	INVALID_LOG_ID(API),
	
	INTERNAL_LOGGER_FILE_ROTATE(API),
	
	
	THROTTLING_NO_CONFIG(BANDWIDTH_CONTROL),

	THROTTLING_PARAM_INVALID(BANDWIDTH_CONTROL),

	SAMPLING_PARAM_INVALID(BANDWIDTH_CONTROL),

	THROTTLING_FLAG_TRACE(BANDWIDTH_CONTROL),

	SAMPLING_FLAG_TRACE(BANDWIDTH_CONTROL),

	CONFIGURATION_UPDATE(CONFIGURATION),

	PRE_INIT_ERROR(CONTEXT_DISCOVERY),

	INIT_PENDING(CONTEXT_DISCOVERY),

	ENV_PROFILE_WARNING(CONTEXT_DISCOVERY),

	POST_INIT_ERROR(CONTEXT_INITIALIZATION),

	CCM_NO_CONFIG(CONTEXT_INITIALIZATION),

	CCM_NO_RUNTIME(CONTEXT_INITIALIZATION),

	CCM_EXEC_ERROR(CONTEXT_INITIALIZATION),

	DEBUG_SPEC_INVALID(CONTEXT_INITIALIZATION),

	INIT_TRACE(CONTEXT_INITIALIZATION),

	FLAG_TRACE(CONTEXT_INITIALIZATION),

	FLAG_ERROR(CONTEXT_INITIALIZATION),

	WMCONFIG_ERROR(CONTEXT_INITIALIZATION),

	SHUTDOWN(CONTEXT_INITIALIZATION),

	SHUTDOWN_ERROR(CONTEXT_INITIALIZATION),

	THREAD_POOL_SHUTDOWN_ERROR(CONTEXT_INITIALIZATION),
	
	
	TIMER_THREAD(TIMER_TASK),
	
	TIMER_SCHEDULING(TIMER),

	
	SLF4J_BINDING(INTEGRATION),
	
	LOG4J_BRIDGE(INTEGRATION),
	
	LOG4J_BRIDGE_USAGE(INTEGRATION),

	CLEANUP_LEGACY_LOGMON_FILE(TRANSPORT_FILE),

	FILE_RENAME(TRANSPORT_FILE),

	FILE_OPEN(TRANSPORT_FILE),

	FILE_FLUSH(TRANSPORT_FILE),

	FILE_FLUSH_SUBMIT(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_SHUTDOWN(TRANSPORT_FILE),

	FILE_FLUSH_DRAIN_THREAD(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_DRAIN_THREAD_EXCEPTION(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_DRAIN_QUEUE_INFO(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_DRAIN_QUEUE_IOEXCEPTION(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_DRAIN_QUEUE_FAILED_TO_CLOSE(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_DRAIN_QUEUE_NULL_STREAM(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_FLUSHOUT_EXCEPTION(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_RUN_INTERRUPTION_EXCEPTION(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_RUN_UNEXPECTED_EXCEPTION(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_OUTPUT_STREAM_NULL(TRANSPORT_FILE_THROTTLED),

	FILE_FLUSH_LOG_FILE_OPEN_FAILED(TRANSPORT_FILE_THROTTLED),

	FILE_ROTATE(TRANSPORT_FILE),

	DUAL_TRANSPORT_FILE_ERROR(TRANSPORT_FILE),

	TRANSPORT_KAFKA_INIT(TRANSPORT_KAFKA),

	TRANSPORT_KAFKA_SEND(TRANSPORT_KAFKA_THROTTLED),

	TRANSPORT_KAFKA_QUEUE_FULL(TRANSPORT_KAFKA_THROTTLED),

	DUAL_TRANSPORT_KAFKA_ERROR(TRANSPORT_KAFKA_THROTTLED),

	TRANSPORT_KAFKA_MESSAGE_ENQUEUE(TRANSPORT_KAFKA_THROTTLED),

	TRANSPORT_KAFKA_CONNECT(TRANSPORT_KAFKA),

	TRANSPORT_KAFKA_ERROR(TRANSPORT_KAFKA_THROTTLED),

	TRANSPORT_KAFKA_BROKER_ERROR(TRANSPORT_KAFKA_THROTTLED),

	TRANSPORT_KAFKA_CONNECTION_ERROR(TRANSPORT_KAFKA_THROTTLED),

	TRANSPORT_KAFKA_CLEAN_UP_ERROR(TRANSPORT_KAFKA_THROTTLED),

	TRANSPORT_KAFKA_SHUTDOWN_ERROR(TRANSPORT_KAFKA_THROTTLED),
	;

	final LogMonModule module;
	public final static long LOG_FREQUENCY_MS = 60_000;
	/**
	 * Throttling window in milliseconds; shouldLog divides the clock by it, so it must stay
	 * positive while doThrottling is true.
	 */
	volatile long throttlingInterval = LOG_FREQUENCY_MS;
	volatile boolean doThrottling;
	/**
	 * When true, formatMessage appends the cause's full stack trace with line breaks escaped as
	 * \n, keeping each entry on one line.
	 */
	public static boolean OUTPUT_STACK_TRACE = false;
	
	/** 
	 * Constructor
	 * @param m LogMonModule
	 */
	InternalLogger(LogMonModule m) {
		module = m;
		doThrottling = m.doThrottle;
		// Runs while the constants are built, before later static initializers; throttlers has no
		// initializer, so the map created here is not reset afterwards.
		registerMessage(this);
	}

	@Override
	public boolean includeAPI() {
		return module.includeAPI;
	}
	
	@Override
	public boolean doForwardToLogs() {
		return module.doForwardToLogs;
	}

	@Override
	public boolean doThrottling() {
		return doThrottling;
	}
	
	@Override
	public long getThrottlingInterval() {
		return throttlingInterval;
	}
	
	@Override
	public void setThrottlingInterval(long i) {
		// A zero or negative interval turns throttling off, since shouldLog divides by it;
		// registering again adds a Throttler when throttling starts and keeps an existing one.
		doThrottling = i > 0;
		throttlingInterval = i;
		registerMessage(this);
	}
	
	@Override
	public String formatter() {
		// Null sends every constant down the MessageFormat path of formatMessage.
		return null;
	}
	
	/**
	 * Replaced whole by refresh, so a reader gets a name, stream and file flag that belong
	 * together.
	 */
	private static final AtomicReference<InternalLoggingSpec> internalLoggingSpec = new AtomicReference<InternalLoggingSpec>(new InternalLoggingSpec("stderr", false));

	private static class InternalLoggingSpec {
		final String name;
		PrintStream ps;
		final boolean isFileLogging;

		/**
		 * stderr, stdout and off are fixed targets (off leaves ps null); any other spec is a file
		 * path, opened with auto-flush for append or truncation. If opening fails the spec falls
		 * back to stderr and takes that name.
		 */
		public InternalLoggingSpec(String spec, boolean append) {
			boolean f = false;
			switch (spec) {
			case "stderr":
				ps = System.err;
				break;
			case "stdout":
				ps = System.out;
				break;
			case "off":
				break;
			default:
				try {
					final File outputFile = new File(spec);
					if (append && outputFile.exists()) {
						// Counts what an existing file already holds, so appending resumes the 2
						// MiB rotation budget. A truncated file starts from zero.
						rotationCounter.addAndGet(outputFile.length());
					}
					ps = new PrintStream(new FileOutputStream(spec, append), true); 
					f = true;
				} catch (Throwable e) {
					ps = System.err;
					spec = "stderr";
					error(POST_INIT_ERROR, "Unable to set internal logging to {0}", spec, e);
				}
			}
			name = spec;
			isFileLogging = f;
		}
		/**
		 * Instance initializers run before the constructor body, so this counter exists when an
		 * existing file's length is added.
		 */
		final AtomicLong rotationCounter = new AtomicLong(0);
	}
	private static Map<InternalMessage,Throttler> throttlers;
	private static boolean doLogging = true;
	/**
	 * Per throttled code: the index of the last window that produced output, and the calls
	 * suppressed since, which formatMessage reads and zeroes.
	 */
	private static class Throttler {
		final AtomicLong lastLogged = new AtomicLong(0);
		final AtomicLong counter = new AtomicLong(0);
	}
	
	public static void registerMessage(InternalMessage im) {
		if (im.doThrottling()) {
			if (null == throttlers) {
				synchronized (InternalLogger.class) {
					if (null == throttlers) 
						throttlers = new ConcurrentHashMap<>();
				}
			}
			throttlers.putIfAbsent(im, new Throttler());
		}
	}
	
	public static void setInternalLogging(String spec) {
		// Ignores null and the current target, so naming the same file again does not reopen it.
		if (spec != null && !internalLoggingSpec.get().name.equals(spec)) {
			refresh(spec, false);
		}		
	}
	
	/**
	 * Opens the new target before swapping; a rotation truncates the file, a requested change
	 * appends. The compare-and-set winner closes the old stream only if it was a file and sets
	 * doLogging from the name; a loser closes the file it opened.
	 */
	private static void refresh(final String sspec, boolean isRotating) {
		final InternalLoggingSpec newSpec  = new InternalLoggingSpec(sspec, !isRotating);
		final InternalLoggingSpec oldSpec = internalLoggingSpec.get();
		if (internalLoggingSpec.compareAndSet(oldSpec, newSpec)) {
			if (oldSpec.isFileLogging) {
				try {
					oldSpec.ps.flush();
				} catch (Throwable th) {
					// low level detail
				}
				try {
					oldSpec.ps.close();
				} catch (Throwable th) {
					error(INTERNAL_LOGGER_FILE_ROTATE, "Could not close internalLogger file \"{0}\"", oldSpec.name, th);
				}
			}
			if (newSpec.name.equals("off")) {
				setDoLogging(false);
			} else {
				setDoLogging(true);
			}
		} else if (newSpec.isFileLogging) {
			try {
				newSpec.ps.close();
			} catch (Throwable th) {
				// low level detail
			}
		}
		
	}
	
	public static String getInternalLogging() {
		return internalLoggingSpec.get().name;
	}
	
	public static void info(InternalMessage e, Object...args) {
		log(e, false, args);
	}	
	
	public static void error(InternalMessage e, Object...args) {
		log(e, true, args);
	}
	
	private static volatile Logger logger;
	
	private static void log(InternalMessage e,  boolean isError, Object...args) {
		if (!doLogging) {
			return;
		}
		// A suppressed call only bumps its counter; the next output reports it as N more times.
		if (e.doThrottling()) {
			if (!shouldLog(e)) {
				throttlers.get(e).counter.incrementAndGet();
				return;
			}
		}
		String message = formatMessage(e, args);
		if (e.doForwardToLogs()) {
			if (logger == null) {
				synchronized (InternalLogger.class) {
					if (logger == null) {
						logger = Logger.Factory.getLogger();
					}
				}				
			}
			// args1 stays null when the module includes no API data and is empty when no API frame
			// is found; apiStack then keeps four nulls, so no caller class or method is passed.
			Object[] args1 = null;
			String[] apiStack = {null, null, null, null};
			if (e.includeAPI()) {
				apiStack = getTopmostAPI();
				if (apiStack[0] == null) {
					args1 = new Object[0];
				} else {
					args1 = new Object[] {LogVar.with("API", apiStack[0]+"."+apiStack[1]), LogVar.with("code",e.name())};
				}
			} 
			if (isError) {
				logger.forwardedError(apiStack[2], apiStack[3], message, args1);
			} else {
				logger.forwardedInfo(apiStack[2], apiStack[3], message, args1);
			}
		}
		InternalLoggingSpec spec=internalLoggingSpec.get();
		// A forwarded message is printed here as well only when the target is a file or
		// GlobalLogMonContext reports console logging off.
		if (spec.isFileLogging || !e.doForwardToLogs() || !GlobalLogMonContext.INSTANCE.isConsoleLoggingEnabled()) {
			String output = header.get().format(new Object[] {new Date(), isError ?"ERROR":"INFO", e.name() }) + " " + message;
			spec.ps.println(output);
			if (spec.isFileLogging) {
				// Counts characters plus one for the line break. Only the thread whose total is
				// still current resets it to zero and rotates, so writers crossing the limit
				// together cause one rotation.
				long cntr = spec.rotationCounter.addAndGet(output.length()+1);
				if (cntr >= FILE_ROTATION_COUNTER) {
					if (spec.rotationCounter.compareAndSet(cntr, 0)) {
						rotateFile();
					}
				} 
			}
		}

	}
	private static long FILE_ROTATION_COUNTER = 2 * 1024 * 1024;
	/**
	 * Keeps one backup: deletes an old .1 file, renames the live file to it, then reopens the path
	 * truncated via refresh, even after a logged failure. The counter was already zeroed, so those
	 * error lines do not start another rotation.
	 */
	private static void rotateFile() {
		InternalLoggingSpec spec = internalLoggingSpec.get();
		if (!spec.isFileLogging) {
			return;
		}
		try {
			File target = new File(spec.name+".1");
			try {
				if (target.exists()) {
					target.delete();
				}				
			} catch (Throwable th) {
				error(INTERNAL_LOGGER_FILE_ROTATE, "Failed to delete internalLogger file \"{0}\"", th, target.getAbsoluteFile() );
			}
			boolean renameOk = new File(spec.name).renameTo(target);
			if (!renameOk) {
				error(INTERNAL_LOGGER_FILE_ROTATE, "Failed to rename internalLogger file \"{0}\" to \"{1}\", old logs will be overridden", spec.name, target);
			}	
		} catch (Throwable th) {
			error(INTERNAL_LOGGER_FILE_ROTATE, th);
		}
		refresh(spec.name, true);		
	}
	
	/**
	 * MessageFormat is not thread-safe, so each thread keeps its own; cleanupThreadLocal drops the
	 * calling thread's copy.
	 */
	private static final ThreadLocal<MessageFormat> header = ThreadLocal.withInitial(() -> new MessageFormat("[LOGMON] [{0,date,yyyy-MM-dd'T'HH:mm:ssXXX}] [{1}] [{2}]"));
	private static final String NullPattern = "";
	/**
	 * Any Throwable argument becomes the cause (the last wins). Without a formatter the first
	 * other argument is the pattern and must be a String; the rest are parameters, with null shown
	 * as {null} and line breaks in strings turned to spaces.
	 */
	public static String formatMessage(InternalMessage e, Object...args) {
		Throwable t = null;
		String pattern = null;
		String formatter = e.formatter();
		boolean useStringFormat = formatter != null;
		ArrayList<Object> a = new ArrayList<>();
		for (int i = 0; i < args.length;  i++) {
			Object  arg = args[i];
			if (arg instanceof Throwable ) {
				t = (Throwable)arg;
			} else if (useStringFormat || pattern != null ) {
				if (arg == null) arg = "{null}"; 
				if (arg instanceof String) {
					// cleanup the string. replace any line breaks with spaces 
					if ( ((String)arg).contains("\n")) {
						arg = ((String)arg).replace('\n', ' ');
					}
				}
				a.add(arg);
			} else {
				pattern = (String)arg;
			}
		}
		Throttler throttler = throttlers.get(e);
		long count =  throttler == null ? 0 : throttler.counter.getAndSet(0);
		String stack = NullPattern;
		if (OUTPUT_STACK_TRACE && t != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
			t.printStackTrace(new PrintStream(bos));
			stack = "\n"+bos.toString().replace("\n", "\\n");
		}
		// Appends cause, count and trace only when present, after the formatter's own specifiers.
		if ( useStringFormat) {
			if (t!=null) {
				a.add(t.toString());
			}
			if (count > 0) {
				a.add(count);
			}
			if (t != null) {
				a.add(stack);
				if (count > 0) {
					// The cause, count and trace were added in the order of these %s, %d and %s.
					return String.format(formatter +" [%s] [%d more times]%s",a.toArray(new Object[a.size()]));
				} else {
					return String.format(formatter +" [%s]%s",a.toArray(new Object[a.size()]));
				}
			} else if (count > 0) {
				return String.format(formatter +" [%d more times]",a.toArray(new Object[a.size()]));				
			}
			return String.format(formatter ,a.toArray(new Object[a.size()]));
		}				
		if ( pattern == null) {
			pattern = NullPattern;
		}
		// For error(POST_INIT_ERROR, "Unable to set internal logging to {0}", "x", e), a is ["x"]
		// and the pattern becomes [Unable to set internal logging to {0}] [{1}]{2}; with no cause
		// and 3 suppressed calls it would be [Unable to set internal logging to {0}] [{1} more
		// times]{2}.
		StringBuilder sb = new StringBuilder();
		 if( !pattern.isEmpty()) {
			 sb.append("[").append(pattern).append("]"); 
		 }
		 int paramIndex = a.size();
		 if (t != null) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append("[{").append(String.valueOf(paramIndex++)).append("}]");
		 }
		 if (count > 0) {
			 if (sb.length() > 0) {
				 sb.append(' ');
			 }
			 sb.append("[{").append(String.valueOf(paramIndex++)).append("} more times]");
		 }
		 if (t != null) {
			 a.add(t.toString());
		 }
		 if (count > 0) {
			 a.add(count);
		 }
		 // The trace is a parameter, so its braces and apostrophes are not read as the pattern's.
		 sb.append("{").append(String.valueOf(paramIndex)).append("}");
		 a.add(stack);
		 // add details and make a message
		 return MessageFormat.format(sb.toString(), a.toArray(new Object[a.size()]));
	}

	public static boolean isLogging() {
		return doLogging;
	}

	public static void setDoLogging(boolean v) {
		InternalLogger.doLogging = v;
	}
	
	/**
	 * Window index: with 60000 ms, any time from 120000 to 179999 ms gives 2. Only the first call
	 * of a new window logs, and the compare-and-set lets one of several racing threads win.
	 */
	private static boolean shouldLog(InternalMessage  e) {
		Throttler t = throttlers.get(e);
		long currMinuteId = System.currentTimeMillis()/ e.getThrottlingInterval();
		long prevMinuteId = t.lastLogged.get();
		return (prevMinuteId == currMinuteId) ? false : t.lastLogged.compareAndSet(prevMinuteId, currMinuteId);
	}
	
	/**
	 * Walks the stack from the innermost frame; this implementation package matches none of the
	 * prefixes, so its frames are skipped. For frames log, logmon.A.write, logmon.B.info,
	 * app.Main.run it returns B's class and info, then app.Main and run; parts not found are null.
	 */
	private final static String [] getTopmostAPI () {
		StackTraceElement[] tr = Thread.currentThread().getStackTrace();
		StackTraceElement upmostLogmonFrame = null;
		StackTraceElement firstNonLogmonFrame = null;
		boolean withinAPI = false;
		for (StackTraceElement te: tr) {
			String clzName = te.getClassName();
			if ( clzName.startsWith("com.miroro.platform.logging.") || clzName.startsWith("com.miroro.platform.logmon.") || clzName.startsWith("com.miroro.platform.metrics.")) {
				upmostLogmonFrame = te;
				withinAPI = true;
			} else if (withinAPI) {
				firstNonLogmonFrame = te;
				break;
			}
		}
	
		return new String[] { upmostLogmonFrame == null ? null : upmostLogmonFrame.getClassName(),
				upmostLogmonFrame == null ? null : upmostLogmonFrame.getMethodName(),
				firstNonLogmonFrame == null ? null : firstNonLogmonFrame.getClassName(),
				firstNonLogmonFrame == null ? null : firstNonLogmonFrame.getMethodName() };
	}	
	
	public static void cleanupThreadLocal() {
		header.remove();
	}
}
