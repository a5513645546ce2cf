package com.miroro.platform.logmonimpl.facade;

import com.miroro.platform.logmon.LoggerFactory;
import com.miroro.platform.logmonimpl.context.DebugContext;
import com.miroro.platform.logmonimpl.context.DebugLoggingMap;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.IChannelFactory;
import com.miroro.platform.logmonimpl.context.ILoggerBridge;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.util.MurmurHash3_32;

import java.util.Formatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Common functionality for all logger flavor classes.
 * 
 * Implements the public but non-interface functionality:
 * 
 * <li>Trace point lookup</li>
 * <li>Ownership class automated lookup</li>
 * <li>printf-style message formatting</li>
 * 
 */
class BaseLoggerImpl implements IChannelFactory {
	/**
	 * Limit on lookups that hit a trace point marked as string-concatenated, counted across all
	 * trace points of this logger; past it, location lookup is switched off.
	 */
	private static final int MX_TRACE_POINT_MISSES = 300;

	protected final int m_classIdHash;

	protected final String m_className;

	private final DebugContext debugContext;

	private final AtomicInteger numTracePointMisses = new AtomicInteger();

	/**
	 * Set once and never cleared; afterwards _locateTracePoint returns null on every call for this
	 * logger.
	 */
	private volatile boolean disableGetStackTraceComputation = false;

	/**
	 * Map key that compares the wrapped object by identity rather than by
	 * equality, so trace points are keyed on the exact string instance.
	 */
	private static final class IdentityKey<T> {
		private final T obj;

		public IdentityKey(T o) {
			obj = o;
		}

		@Override
		public final int hashCode() {
			// Keys match only for the same String instance, so a message built by concatenation
			// gives a new key on every call and misses the map.
			int h = System.identityHashCode(obj);
			h ^= (h >>> 20) ^ (h >>> 12);
			return h ^ (h >>> 7) ^ (h >>> 4);
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof IdentityKey<?>)) {
				return false;
			}
			return ((IdentityKey<?>) o).obj == obj;
		}

		@Override
		public String toString() {
			return obj.toString();
		}
	}

	private final ConcurrentHashMap<IdentityKey<String>, TracePoint> tracePoints = new ConcurrentHashMap<IdentityKey<String>, TracePoint>();

	private ILoggerBridge m_loggerBridge;	

	@Override
	public ILoggerBridge getChannel(Channels channel) {
			switch (channel) {
			case LOG4JBRIDGE:
				// Created lazily without locking; concurrent first calls may each build an
				// adapter, and the last assignment is kept.
				if (m_loggerBridge == null) {
					try {
						m_loggerBridge = GlobalLogMonContext.INSTANCE.getLog4JAdapterClass()
								.getConstructor(String.class).newInstance(m_className);
					} catch (Exception e) {
						InternalLogger.error(InternalLogger.LOG4J_BRIDGE, "Could not create {0} adapter for {1}", channel, m_className, e);
						// On any construction failure the null bridge is cached, so creation is
						// not retried.
						m_loggerBridge = new NullLoggerBridge();
					}
				}
				return m_loggerBridge;
		default:
			return null;
		}
	}

	/**
	 * Constructs a logger owned by the class that called LoggerFactory.getLogger
	 */
	protected BaseLoggerImpl() {
		/**
		 * We ASSUME that this will be only called from LoggerFactory and they
		 * are the same logical class. If we ever refactor LoggerFactory by
		 * simply have all logging methods static instead, all logger facades
		 * must supply the class instead through the parameterized ctor
		 * 
		 */
		StackTraceElement te = _getLoggerOwnerClass();
		// Valid only when constructed under LoggerFactory.getLogger; the class name then keys both
		// the hash and the debug registration.
		m_className = te.getClassName();
		m_classIdHash = MurmurHash3_32.INSTANCE.hash(m_className);
		debugContext = DebugLoggingMap.INSTANCE.register(m_className);
	}

	protected BaseLoggerImpl(Class<?> clz) {
		this(clz.getCanonicalName());
	}

	protected BaseLoggerImpl(String name) {
		m_className = name;
		m_classIdHash = MurmurHash3_32.INSTANCE.hash(m_className);
		debugContext = DebugLoggingMap.INSTANCE.register(m_className);
	}

	/**
	 * @return the classIdHash
	 */
	protected final int getClassIdHash() {
		return m_classIdHash;
	}

	/**
	 * @return the className
	 */
	protected final String getClassName() {
		return m_className;
	}

	protected final TracePoint _locateTracePoint(final String logId) {
		if (disableGetStackTraceComputation)
			return null;
		/**
		 * 
		 * Strategy: Lookup by line number preferably. Otherwise, if there is no
		 * mapping, match first 2 words of the message with those of the logId.
		 * The messages always has to be constant text and their methods don't
		 * match an existing tracePoint, then add it to the map. At runtime, the
		 * log messages are allowed to be string concatenated. In such cases,
		 * they are marked as string concatenated, such that the next time a
		 * match is found, we are better prepared at the send side.
		 */
		TracePoint tracePoint = tracePoints.get(new IdentityKey<String>(logId));
		// The stack is walked only on an identity miss; hits for the same literal skip it.
		if (tracePoint == null) {
			StackTraceElement te = _getStackTraceElement();
			int lineNumber = te.getLineNumber();
			String methodName = te.getMethodName();
			/**
			 * if the caller is a 3rd party class or a logger wrapper class,
			 * we should avoid further calling _locateTracePoint
			 */
			if (GlobalLogMonContext.INSTANCE.is3rdPartyClass(te.getClassName())
			 || GlobalLogMonContext.INSTANCE.isLoggerWrapperClass(te.getClassName())
			) {
				// A third-party or wrapper caller would make every recorded location the
				// wrapper's, so lookup is switched off for this logger for good.
				disableGetStackTraceComputation = true;
				return null;
			}
			tracePoint = tryLocateRecord(lineNumber, logId);
			if (tracePoint == null) {
				tracePoint = new TracePoint(logId, methodName, lineNumber);
				// When two threads miss on the same instance, the first stored trace point is
				// kept, but each thread returns the one it built.
				tracePoints.putIfAbsent(new IdentityKey<String>(logId), tracePoint);
			} else if (tracePoint.isUsingStringConcatenation()) {
				if (numTracePointMisses.incrementAndGet() > MX_TRACE_POINT_MISSES) {
					InternalLogger.error(InternalLogger.HIGH_CARDINALITY_MESSAGE_LITERAL,
							"\"{0}\" is not a string literal, cancelling further class,method,line logging for {1}", logId, te.getClassName());
					disableGetStackTraceComputation = true;
				}
			}
		}
		return tracePoint;
	}

	/**
	 * Returns the externally-visible class that uses this logging framework.
	 */
	protected final StackTraceElement _getLoggerOwnerClass() {
		StackTraceElement[] tr = Thread.currentThread().getStackTrace();
		boolean returnNow = false;
		// Returns the frame directly after LoggerFactory.getLogger, that is, its caller. It throws
		// if getLogger is not on the stack.
		for (StackTraceElement te : tr) {
			if (returnNow)
				return te;
			if (te.getClassName().equals(LoggerFactory.class.getCanonicalName()) && te.getMethodName().equals("getLogger"))
				returnNow = true;
		}
		throw new RuntimeException("Could not determine owner class automatically");
	}

	/**
	 * determines the caller of the appropriate logger method inside the
	 * Logger.class family, such that logApi method calls in other utility
	 * classes are also recognized.
	 */
	private StackTraceElement _getStackTraceElement() {
		StackTraceElement[] tr = Thread.currentThread().getStackTrace();
		boolean upFrameworkClass = false;
		boolean inLoggerImpl = false;
		// Skips frames until the first frame of the concrete class, such as LoggerImpl._log. It
		// then skips frames whose method names start with "_", skips the first public method, such
		// as error, and returns the frame after it. Each public entry point must therefore call an
		// "_" method of the concrete class directly.
		for (StackTraceElement te : tr) {
			if (!upFrameworkClass) {
				if (!te.getClassName().equals(getClass().getCanonicalName()))
					continue;
				upFrameworkClass = true;
				continue;
			}
			if (!inLoggerImpl) {
				if (!te.getMethodName().startsWith("_"))
					inLoggerImpl = true;
				continue;
			}
			return te;
		}
		throw new RuntimeException("Could not determine location automatically");
	}

	private TracePoint locateByLineNumber(int linenum, String logId) {
		for (TracePoint lr : tracePoints.values()) {
			if (lr.getLineNumber() == linenum) {
				// Comparison is by identity: a different String instance at the same line marks
				// the trace point as concatenated.
				if (lr.getLogIdCopy() != logId)
					lr.setUsingStringConcatenation(true);
				return lr;
			}
		}
		return null;
	}

	private TracePoint locateByFirst2Words(String logId) {
		int firstSpace = logId.indexOf(' ');
		int secondSpace = -1;
		String first2words = logId;
		// For "Order failed for id" the prefix is "Order failed". For "Timeout waiting" it is
		// "Timeout". With no space, or a leading space, it is the whole logId.
		if (firstSpace > 0 && firstSpace < logId.length()) {
			// look for second space
			secondSpace = logId.indexOf(' ', firstSpace + 1);
			if (secondSpace > 0) {
				// both spaces are okay
				first2words = logId.substring(0, secondSpace);
			} else
				// just first space
				first2words = logId.substring(0, firstSpace);
		}
		// The first match in the map's iteration order wins, and ConcurrentHashMap does not fix
		// that order.
		for (TracePoint lr : tracePoints.values()) {
			if (lr.getLogIdCopy().startsWith(first2words)) {
				if (lr.getLogIdCopy() != logId)
					lr.setUsingStringConcatenation(true);
				return lr;
			}
		}
		return null;
	}

	private TracePoint tryLocateRecord(int linenum, String logId) {
		// A line number of zero or below means the line is unknown, so matching falls back to the
		// message text.
		if (linenum > 0)
			return locateByLineNumber(linenum, logId);
		return locateByFirst2Words(logId);
	}

	public String format(String msg, Object... arg) {
		// A new Formatter per call uses the default locale. It is closed once the text has been
		// taken.
		Formatter formatter = new Formatter();
		String formattedMessage = formatter.format(msg, arg).toString();
		formatter.close();
		return formattedMessage;
	}

	public final boolean isDebugEnabled() {
		return debugContext.isDebugEnabled();
	}

	public final boolean isFinerEnabled() {
		return debugContext.isFinerEnabled();
	}

	public final boolean isFinestEnabled() {
		return debugContext.isFinestEnabled();
	}
}
