package com.miroro.platform.logmonimpl.builder;

import com.miroro.platform.logging.client.heartbeat.ExceptionHeartbeatGenerator;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.LogConstants;
import com.miroro.platform.logmonimpl.LogConstants.LogMonSeverityAndLevel;
import com.miroro.platform.logmonimpl.builder.impl.CodeLcn;
import com.miroro.platform.logmonimpl.builder.impl.ExcObj;
import com.miroro.platform.logmonimpl.builder.impl.GUIDObj;
import com.miroro.platform.logmonimpl.builder.impl.HeaderObj;
import com.miroro.platform.logmonimpl.builder.impl.LogVarObj;
import com.miroro.platform.logmonimpl.builder.impl.LogmonMessage;
import com.miroro.platform.logmonimpl.builder.impl.MessageType;
import com.miroro.platform.logmonimpl.builder.impl.PayloadObj;
import com.miroro.platform.logmonimpl.builder.impl.TxEnd;
import com.miroro.platform.logmonimpl.builder.impl.TxStart;
import com.miroro.platform.logmonimpl.context.CallCtxImpl;
import com.miroro.platform.logmonimpl.context.CorrelationID;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.ICallCtx;
import com.miroro.platform.logmonimpl.context.IChannelFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one log message: its type, header (identity and transaction), payload (text, location,
 * variables, exception, transaction start or end), and hands the textual copy to the console and
 * the log4j bridge.
 */
public final class LogMessageBuilder {

	private final LogmonMessage msg = new LogmonMessage();

	private final List<LogVarObj> logVars = new ArrayList<LogVarObj>();

	private final String versionSignature;

	private String v1subType;

	private CharSequence v1category;

	private CharSequence v1group;

	private Throwable throwable;

	private String consoleStack;

	public LogMessageBuilder() {
		this(System.currentTimeMillis(), LogConstants.ARTIFACT_VERSION_SIGNATURE);
	}

	/**
	 * @param ts
	 *            The time of the message
	 * @param clientVerSignature
	 *            The version signature written after the message signature
	 */
	public LogMessageBuilder(long ts, String clientVerSignature) {
		this.versionSignature = clientVerSignature;
		msg.setPayload(new PayloadObj(null, logVars, null, null, null, null));
		msg.getHdr().setTs(ts);
	}

	/**
	 * @param ctx
	 *            The call the message is about
	 * @param started
	 *            True for the start of the call, which also dates the message
	 */
	public LogMessageBuilder(ICallCtx ctx, boolean started) {
		this(started ? ctx.getStartTime() : System.currentTimeMillis(), LogConstants.ARTIFACT_VERSION_SIGNATURE);
	}

	public void setSeverityError() {
		setType(MessageType.ER);
	}

	public void setSeverityWarn() {
		setType(MessageType.WN);
	}

	public void setSeverityInfo() {
		setType(MessageType.IF);
	}

	public void setLevelDebug() {
		setType(MessageType.D0);
	}

	public void setLevelFine() {
		setType(MessageType.D1);
	}

	public void setLevelFinest() {
		setType(MessageType.D2);
	}

	public void setV1TRef() {
		setType(MessageType.TR);
	}

	public void setV1Event() {
		setType(MessageType.V1EVENT);
	}

	public void setV1Heartbeat() {
		setType(MessageType.HB);
	}

	public void setV1Metric() {
		setType(MessageType.ME);
	}

	public void setV1Audit() {
		setType(MessageType.AU);
	}

	private void setType(MessageType type) {
		msg.getHdr().setMsgType(type);
	}

	/**
	 * Start of a call: P-START under a request root, R-START under a referred root, else C-START.
	 */
	public void buildTxStart(ICallCtx ctx) {
		setType(txType(ctx, MessageType.PS, MessageType.RS, MessageType.CS));
		msg.getPayload().setTxs(new TxStart(parentGUID(ctx), ctx.getGroup(), ctx.getLevel(), (long) ctx.getSequence()));
		buildTxContext(ctx);
	}

	/**
	 * End of a call; sets the call's duration.
	 */
	public void buildTxEnd(ICallCtx ctx, boolean success) {
		setType(txType(ctx, MessageType.PE, MessageType.RE, MessageType.CE));
		int duration = (int) (msg.getHdr().getTs() - ctx.getStartTime());
		ctx.setDuration(duration);
		msg.getPayload().setTxe(new TxEnd(parentGUID(ctx), success, duration, ctx.getLevel(), ctx.getSequence()));
		buildTxContext(ctx);
	}

	private static MessageType txType(ICallCtx ctx, MessageType plan, MessageType resolution, MessageType call) {
		ICallCtx parent = ctx.getParent();
		if (parent == null || parent.isRequestRoot()) {
			return plan;
		}
		return parent.isReferredRoot() ? resolution : call;
	}

	/**
	 * The parent call, or for a referred root the transaction of the correlation id it came with.
	 */
	private static GUIDObj parentGUID(ICallCtx ctx) {
		ICallCtx parent = ctx.getParent();
		if (parent == null) {
			return null;
		}
		return parent.isReferredRoot() ? parent.getCorrelationId().getTxID_asGUID() : parent.getGUID();
	}

	/**
	 * @param resource
	 *            Text of the message (audit text, a failed call's reason), kept when not null
	 */
	public void setV1Fields(String subType, String category, String group, String resource) {
		this.v1subType = subType;
		this.v1category = category;
		this.v1group = group;
		if (resource != null) {
			setV1Msg(resource);
		}
	}

	public void setV1Msg(String text) {
		msg.getPayload().setMsg(text);
	}

	/**
	 * A line of zero or less is left out.
	 */
	public void setLocation(String cls, int clsHash, String mtd, int line, String logId, int logIdHash) {
		msg.getHdr().setLcn(new CodeLcn(cls, mtd, line > 0 ? Integer.valueOf(line) : null));
	}

	/**
	 * The log id is the text of the message.
	 */
	public void setLogId(String logId, int hash) {
		setV1Msg(logId);
	}

	/**
	 * Takes LogVars as variables, a Throwable as the exception, and other values as name, value
	 * pairs (see CallCtxImpl.toLogVars).
	 */
	public void build(Object[] args) {
		if (args == null) {
			return;
		}
		List<Object> others = new ArrayList<Object>();
		for (Object arg : args) {
			if (arg instanceof LogVar) {
				addLogVar((LogVar<?>) arg);
			} else if (arg instanceof Throwable) {
				setException((Throwable) arg);
			} else {
				others.add(arg);
			}
		}
		for (LogVar<?> lv : CallCtxImpl.toLogVars(others.toArray())) {
			addLogVar(lv);
		}
	}

	private void addLogVar(LogVar<?> lv) {
		logVars.add(new LogVarObj(lv.getName(), lv.getValue()));
	}

	private void setException(final Throwable t) {
		this.throwable = t;
		final ExcObj exc = new ExcObj();
		final StringBuilder stack = new StringBuilder();
		final StringBuilder text = new StringBuilder();
		final boolean heartbeats = GlobalLogMonContext.INSTANCE.isExceptionHeartbeatEnabled();
		new ThrowableFormatter(t, GlobalLogMonContext.INSTANCE.isLogFullStacktrace())
				.processStackTrace(new ThrowableFormatter.StackVisitor() {
					public void visit(String exceptionClass, String causingStackChain, String stackID,
							int stackFrameHashCode, StackTraceElement[] frames, boolean isOriginalException,
							boolean isLastException, String normalText, String payloadText) {
						String location = frames != null && frames.length > 0 ? frames[0].toString() : null;
						// the logged exception comes first, the innermost cause last
						if (isLastException) {
							exc.setExceptionName(exceptionClass);
							exc.setExceptionMessage(t.getMessage());
							exc.setChain(causingStackChain);
							if (!isOriginalException) {
								exc.setRethrowLocation(location);
							}
						}
						if (isOriginalException) {
							exc.setRootExceptionName(exceptionClass);
							exc.setOriginLocation(location);
						}
						if (exc.getTenantLocation() == null && frames != null) {
							for (StackTraceElement frame : frames) {
								if (!GlobalLogMonContext.INSTANCE.is3rdPartyClass(frame.getClassName())) {
									exc.setTenantLocation(frame.toString());
									break;
								}
							}
						}
						stack.append(payloadText);
						text.append(normalText);
						if (heartbeats) {
							ExceptionHeartbeatGenerator.logException(exceptionClass, stackID, !isLastException);
							ExceptionHeartbeatGenerator.logStackId(!isLastException, causingStackChain,
									stackFrameHashCode, normalText);
						}
					}
				});
		exc.setExceptionStack(stack.toString());
		exc.setTextStack(text.toString());
		this.consoleStack = text.toString();
		msg.getPayload().setExc(exc);
	}

	/**
	 * Fills the header from the calling thread's current call.
	 */
	public void buildTxContext() {
		buildTxContext(CallCtxImpl.getCurrentContext());
	}

	/**
	 * Fills the header with the identity and, when ctx is not null, its transaction.
	 */
	public void buildTxContext(ICallCtx ctx) {
		buildMessageContext();
		if (ctx == null) {
			return;
		}
		HeaderObj hdr = msg.getHdr();
		hdr.setTxID(ctx.getGUID());
		hdr.setOID(ctx.getOperationID());
		CorrelationID cid = ctx.getCorrelationId();
		if (cid != null) {
			hdr.setTopTxID(cid.getTopTxID_asGUID());
			hdr.setSID(cid.getSessionID());
			hdr.setRID(cid.getRequestID());
		}
	}

	/**
	 * Fills the header with the message id and the identity of the application.
	 */
	public void buildMessageContext() {
		GlobalLogMonContext g = GlobalLogMonContext.INSTANCE;
		HeaderObj hdr = msg.getHdr();
		hdr.setEID(CallCtxImpl.getNextGUID(hdr.getTs()));
		hdr.setSrvrId(g.getHostName());
		hdr.setEnvType(g.getEnvType());
		hdr.setAppId(g.getAppId());
		hdr.setDcId(g.getDataCenter());
		hdr.setEnv(g.getEnvironment());
		hdr.setAppVer(g.getAppVersion());
	}

	/**
	 * Writes the message as text to the console and to the log4j bridge, where enabled.
	 */
	public void forkToTextualLogger(boolean fromSlf4j, IChannelFactory channels) {
		GlobalLogMonContext g = GlobalLogMonContext.INSTANCE;
		HeaderObj hdr = msg.getHdr();
		CodeLcn lcn = hdr.getLcn();
		StringBuilder text = new StringBuilder(String.valueOf(msg.getPayload().getMsg()));
		for (LogVarObj lv : logVars) {
			text.append(' ').append(lv.getName()).append('=').append(lv.getValue());
		}
		if (g.isConsoleLoggingEnabled()) {
			StringBuilder line = new StringBuilder(CallCtxImpl.getConsoleDateFormatter().format(hdr.getTs()));
			line.append(' ').append(hdr.getMsgType().getDisplayName());
			if (lcn != null) {
				line.append(' ').append(lcn.getCls()).append('.').append(lcn.getMtd());
				if (lcn.getLn() != null) {
					line.append(':').append(lcn.getLn());
				}
			}
			line.append(" - ").append(text);
			if (consoleStack != null) {
				line.append('\n').append(consoleStack.trim());
			}
			System.out.println(line);
		}
		if (g.isBridgeToLog4jEnabled()) {
			channels.getChannel(IChannelFactory.Channels.LOG4JBRIDGE).log(severity().ordinal(), text.toString(),
					throwable, Thread.currentThread().getName(), hdr.getTs(), lcn == null ? null : lcn.getCls(),
					lcn == null ? null : String.valueOf(lcn.getMtd()),
					lcn == null ? null : String.valueOf(lcn.getLn()));
		}
	}

	private LogMonSeverityAndLevel severity() {
		switch (msg.getHdr().getMsgType()) {
		case ER:
			return LogMonSeverityAndLevel.ERROR;
		case WN:
			return LogMonSeverityAndLevel.WARN;
		case D0:
			return LogMonSeverityAndLevel.DEBUG;
		case D1:
			return LogMonSeverityAndLevel.FINER;
		case D2:
			return LogMonSeverityAndLevel.FINEST;
		default:
			return LogMonSeverityAndLevel.INFO;
		}
	}

	/**
	 * @return true when neither structured nor textual output is on
	 */
	public boolean isLoggingDisabled() {
		return !isLoggingEnabled() && !isTextualLoggingEnabled();
	}

	/**
	 * @return true when structured output (log streaming) is on
	 */
	public boolean isLoggingEnabled() {
		return GlobalLogMonContext.INSTANCE.isLogStreamingEnabled();
	}

	public boolean isInfoLoggingEnabled() {
		return GlobalLogMonContext.INSTANCE.isInfoEnabled();
	}

	/**
	 * @return true when the console or the log4j bridge is on
	 */
	public boolean isTextualLoggingEnabled() {
		return GlobalLogMonContext.INSTANCE.isConsoleLoggingEnabled()
				|| GlobalLogMonContext.INSTANCE.isBridgeToLog4jEnabled();
	}

	/**
	 * @return true for the start of a call while starts are not logged
	 */
	public boolean isSilentTxStart() {
		switch (msg.getHdr().getMsgType()) {
		case PS:
		case CS:
		case RS:
			return GlobalLogMonContext.INSTANCE.isSilentTxStartEnabled();
		default:
			return false;
		}
	}

	/**
	 * A whole transaction is kept or dropped: the sampling bits of its top transaction id are
	 * compared with the sampling rate (1024 keeps all). Messages outside a transaction are kept.
	 */
	public boolean isSampled() {
		GUIDObj top = msg.getHdr().getTopTxID();
		return top == null || (top.getSeq() & LogConstants.SAMPLING_MASK) < GlobalLogMonContext.INSTANCE.getSamplingRate();
	}

	/**
	 * @return true when throttling is on for this kind of message: heartbeats and metrics,
	 *         transactions and errors, or the others
	 */
	public boolean isThrottled() {
		switch (msg.getHdr().getMsgType()) {
		case HB:
		case ME:
			return GlobalLogMonContext.INSTANCE.isHBThrottlingEnabled();
		case ER:
		case PS:
		case PE:
		case CS:
		case CE:
		case RS:
		case RE:
		case TR:
			return GlobalLogMonContext.INSTANCE.isTNThrottlingEnabled();
		default:
			return GlobalLogMonContext.INSTANCE.isOthersThrottlingEnabled();
		}
	}

	/**
	 * @return true for errors while synchronous error logging is on
	 */
	public boolean isSynchronousMessage() {
		return msg.getHdr().getMsgType() == MessageType.ER && GlobalLogMonContext.INSTANCE.isSyncErrorLogging();
	}

	public boolean isHbTopicEnabled() {
		return GlobalLogMonContext.INSTANCE.isHbTopicEnabled();
	}

	public boolean isMetricTopicEnabled() {
		return GlobalLogMonContext.INSTANCE.isMetricTopicEnabled();
	}

	public boolean isErrorTopicEnabled() {
		return GlobalLogMonContext.INSTANCE.isErrorTopicEnabled();
	}

	public boolean isRawLogTopicEnabled() {
		return GlobalLogMonContext.INSTANCE.isRawLogTopicEnabled();
	}

	public LogmonMessage getMsg() {
		return msg;
	}

	public PayloadObj getPayload() {
		return msg.getPayload();
	}

	public String getVersionSignature() {
		return versionSignature;
	}

	public CharSequence getV1group() {
		return v1group;
	}

	public CharSequence getV1category() {
		return v1category;
	}

	public String getV1subType() {
		return v1subType;
	}

	public Iterable<LogVarObj> getLogVars() {
		return logVars;
	}
}
