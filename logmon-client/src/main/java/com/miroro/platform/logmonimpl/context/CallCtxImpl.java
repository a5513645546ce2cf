/*
 * Tracks nested call contexts for call profiling: each context has a parent, a map of open
 * children, a status that moves from CREATED to RUNNING to an end status, and a GUID built from a
 * per-thread clock-and-counter. A thread-local ShareableThreadContext holds each thread's GUID
 * state, date formatters and current context. callStarted creates a child, makes it current on its
 * thread and registers it with its parent. _callEnded ends any open children, reports through
 * CallLoggerImpl and pops the thread's current context. A static map of weak references keyed by
 * correlation-ID key lets contexts be found by correlation ID, and reusing an ended context yields
 * a zombie clone that is not logged when it ends.
 */
package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logmon.CallProfileContext;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.builder.impl.GUIDObj;
import com.miroro.platform.logmonimpl.facade.CallLoggerImpl;
import com.miroro.platform.logmonimpl.util.MurmurHash3_32;
import com.miroro.platform.logmonimpl.util.StringUtil;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

final public class CallCtxImpl implements ICallCtx {

	/**
	 * Carries the reason given to markFailed, so callEnded can report the bare message instead of
	 * the exception's toString.
	 */
	private static class ReasonException extends Exception {

		private static final long serialVersionUID = 1L;

		ReasonException(String reason) {
			super(reason);
		}

	}

	/**
	 * Per-thread state, created lazily by threadLocalContext; its GUID counter fields are touched
	 * only from the owning thread, so they are plain fields.
	 */
	private static final class ShareableThreadContext {

		private SimpleDateFormat consoledf;

		private SimpleDateFormat sdf;

		/**
		 * Sequence within the current millisecond, from 0 to MAX_SEQUENCE_NUM, packed into the low
		 * 12 bits of the GUID seq.
		 */
		short count;

		/**
		 * Last millisecond used for a GUID; if the clock goes backwards, this value is reused
		 * instead of the earlier time.
		 */
		long last;

		final long ownerThreadId;

		final long logmonId;
		/**
		 * Precomputed hex prefix "logmonId-threadId-", so format only has to append the seq for
		 * GUIDs minted by this process on this thread.
		 */
		final private String formatted_logmonId_threadId;

		public ShareableThreadContext(long id) {
			this.ownerThreadId = id;
			this.logmonId = GlobalLogMonContext.INSTANCE.getLogmonId();
			formatted_logmonId_threadId = Long.toHexString(logmonId) + "-"
					+ Long.toHexString(id) + "-";
		}

		/* this access is from the same thread */
		private final GUIDObj getNextGUIDObj(final int clientId,
				long time) {
			// A newer time resets the counter and an older time reuses last so ids keep
			// increasing; an equal time increments the counter. Once the counter reaches 4095, the
			// thread sleeps 2 ms and restarts from the fresh clock with count 0. Example:
			// last=1000, count=5, time=1000 gives count=6 and seq=(1000<<12)|6=4096006.
			if (time > this.last) {
				this.last = time;
				this.count = 0;
			} else if (time < this.last) {
				time = this.last;
				if (count >= MAX_SEQUENCE_NUM) {
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					time = System.currentTimeMillis();
					this.last = time;
					this.count = 0;
				} else {
					this.count++;
				}
			} else { // time == this.last
				if (count >= MAX_SEQUENCE_NUM) {
					try {
						Thread.sleep(2);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					time = System.currentTimeMillis();
					this.last = time;
					this.count = 0;
				} else {
					this.count++;
				}
			}

			// The shift frees 12 low bits for the counter, which fits because MAX_SEQUENCE_NUM is
			// 0xFFF; the mask clears the sign bit so seq stays non-negative.
			time = time << 12 & 0x7fffffffffffffffL;
			time |= this.count;

			// Masking widens the int client id as unsigned, so -1 becomes 0xFFFFFFFF rather than
			// -1L.
			return new GUIDObj(clientId & 0xFFFFFFFFl, this.ownerThreadId, time);
		}

		/**
		 * Formatters are created lazily and kept per thread because SimpleDateFormat is not
		 * thread-safe; both use the same pattern.
		 */
		SimpleDateFormat getConsoleDateFormatter() {
			if (consoledf == null)
				consoledf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			return consoledf;
		}

		SimpleDateFormat getV1DateFormatter() {
			if (sdf == null)
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			return sdf;
		}

		final String format(GUIDObj obj) {
			if (obj == null)
				return null;
			// Fast path for GUIDs from this logmon and thread; its output is the same as the
			// generic toString.
			if (obj.getCID() == logmonId && obj.getTID() == ownerThreadId) {
				return (formatted_logmonId_threadId + Long.toHexString(obj
						.getSeq()));
			}

			return CallCtxImpl.toString(obj);
		}

		/**
		 * The thread's current context, set by pushCallOnCurrentThread and setCurrentContext;
		 * popCall clears it with compareAndSet, so only the context that is still current gets
		 * replaced.
		 */
		final AtomicReference<CallCtxImpl> current = new AtomicReference<CallCtxImpl>();
	}

	/**
	 * Weak reference that keeps its map key, so purge can remove the entry after the referent is
	 * collected; hashCode and equals go by the id alone.
	 */
	private static class ICallCtxWeakReference extends WeakReference<ICallCtx> {
		private final String id;

		public ICallCtxWeakReference(ICallCtx k, String id,
				ReferenceQueue<ICallCtx> referenceQueue) {
			super(k, referenceQueue);
			this.id = id;
		}

		public int hashCode() {
			return id.hashCode();
		}

		public boolean equals(Object o) {
			if (o == this)
				return true;
			else if (o instanceof ICallCtxWeakReference) {
				return id.equals(((ICallCtxWeakReference) o).id);
			} else if (o instanceof String) {
				return id.equals(o);
			}

			return false;
		}
	}

	/**
	 * Top 12 bits of a timestamp; getTimeFromGuid takes them from the current clock to restore the
	 * bits lost by the 12-bit shift.
	 */
	static final long TIME_MASK = 0xFFF0000000000000L;
	static final long MAX_SEQUENCE_NUM = 4095;

	/**
	 * Correlation key to weak reference; store adds entries, and popCall and purge remove them.
	 */
	private static final Map<String, ICallCtxWeakReference> storedContexts = new ConcurrentHashMap<String, ICallCtxWeakReference>();
	private static final ReferenceQueue<ICallCtx> needPurging = new ReferenceQueue<ICallCtx>();
	private static final ThreadLocal<ShareableThreadContext> threadLocalContext = new ThreadLocal<ShareableThreadContext>() {
		public ShareableThreadContext initialValue() {
			return new ShareableThreadContext(Thread.currentThread().getId());
		}
	};

	private final ShareableThreadContext ownerThreadContext;
	private final AtomicReference<Status> status = new AtomicReference<Status>(
			Status.CREATED);

	/**
	 * Set by detach, or by checkThreadId on a child started while a sibling on the same thread is
	 * still open; checkThreadId skips detached siblings.
	 */
	private boolean detached = false;

	private final CorrelationID correlationId;

	/**
	 * Replaced wholesale by addLogvars under compareAndSet, so readers always see a complete
	 * array; the two root constructors never set it, so it stays null for them.
	 */
	private final AtomicReference<Object[]> logvars = new AtomicReference<Object[]>();
	private final long threadId;
	private final long startTime;
	private Throwable exception = null;

	private final CallCtxImpl parent;
	private final Map<GUIDObj, CallCtxImpl> children = new ConcurrentHashMap<GUIDObj, CallCtxImpl>();
	private final boolean isRoot;
	private final boolean isReferredContext;
	private final boolean isRequestContext;
	private final boolean isZombie;

	private int operationId = 0;
	private final String layer;
	private String group;
	private final GUIDObj guid;

	private int duration;
	private int nestedElapsedTime = 0;
	private int nestedCumulativeJavaTime = 0;
	private int exceptionCount = 0;
	/**
	 * Position among siblings under a non-root parent; 0 for children of a root.
	 */
	private final int sequence;
	private final AtomicInteger nextSequence = new AtomicInteger();

	/**
	 * Depth counted from the children of a root, which have level 0.
	 */
	private final int level;

	static CallCtxImpl createTopLevel() {
		return new CallCtxImpl();
	}

	/**
	 * If the correlation ID belongs to this logmon and a live context is registered for it, that
	 * context is returned instead of a new root.
	 */
	static CallCtxImpl createReferred(CorrelationID cid) {
		CallCtxImpl ctx = new CallCtxImpl(cid);
		if (ctx.isReferredContext == false) {
			CallCtxImpl ctx1 = (CallCtxImpl) locateByCorrelationId(cid);
			if (ctx1 != null)
				return ctx1;
			else {
				ctx = new CallCtxImpl(cid);
			}
		}

		return ctx;
	}

	/**
	 * A correlation ID from another logmon yields a referred root, and a CREATED or RUNNING
	 * context is returned unchanged; an ended context is replaced by a zombie clone, so
	 * setCurrentContext does not install an ended context.
	 */
	static CallCtxImpl cloneContext(CallCtxImpl ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context cannot be null");
		}

		CorrelationID cid = ctx.getCorrelationId();
		if (cid.getTxID_asGUID() != null
				&& !GlobalLogMonContext.INSTANCE.isMyLogmonId(cid
						.getTxID_asGUID().getCID())) {
			return createReferred(cid);
		}

		switch (ctx.status.get()) {
		case RUNNING:
		case CREATED:
			return ctx;
		default:
			return createZombieClone(ctx);
		}
	}

	/**
	 * Creates a root context for a correlation ID received from a parent
	 * LogMon.
	 */
	private CallCtxImpl(CorrelationID cid) {
		// No thread, start time or owner thread context, so popCall skips the thread-slot handling
		// for these roots.
		this.parent = null;
		this.threadId = 0;
		this.startTime = 0l;

		this.correlationId = CorrelationID.clone(cid, null);
		this.isRequestContext = false;
		if (cid.getTxID_asGUID() != null) {
			// For a tx id from this logmon, the context becomes a referred root only when no live
			// context is registered for the key; otherwise isRoot and isReferredContext are both
			// false. A foreign tx id or a plain string tx id gives a referred root, and no tx id
			// gives a plain root.
			if (GlobalLogMonContext.INSTANCE.isMyLogmonId(cid
					.getLogmonIDFromTxID()))
				this.isRoot = isReferredContext = locateByCorrelationId(cid) == null;
			else {
				this.isReferredContext = true;
				this.isRoot = true;
			}
		} else if (cid.getTxID() != null) {
			this.isReferredContext = true;
			this.isRoot = true;
		} else {
			this.isReferredContext = false;
			this.isRoot = true;
		}

		this.isZombie = false;
		this.ownerThreadContext = null;
		this.guid = null;
		this.layer = null;
		this.group = null;
		this.operationId = 0;

		this.level = 0;
		this.sequence = 0;
	}

	/**
	 * Top-level request root: a fresh CorrelationID plus the thread and start time, but no GUID,
	 * layer or group.
	 */
	private CallCtxImpl() {
		this.parent = null;
		this.threadId = Thread.currentThread().getId();
		this.startTime = System.currentTimeMillis();
		this.ownerThreadContext = threadLocalContext.get();
		this.correlationId = new CorrelationID();

		this.isReferredContext = false;
		this.isRequestContext = true;
		this.isRoot = true;
		this.isZombie = false;
		this.guid = null;
		this.layer = null;
		this.group = null;
		this.operationId = 0;
		this.sequence = 0;
		this.level = 0;
	}

	private CallCtxImpl(CallCtxImpl theParent, int opId, String category,
			String grp, LogVar<?>[] lvs) {
		this.isZombie = false;
		this.isRequestContext = false;
		this.isReferredContext = false;
		this.isRoot = false;
		this.parent = theParent;

		this.logvars.set(lvs != null ? lvs : new LogVar[0]);

		this.layer = category;
		// An opId of 0 is replaced by a MurmurHash of "layer:group", and String.valueOf turns null
		// into "null". callStarted passes the parent's operationId, so a root's 0 makes its first
		// child hash its own id and grandchildren inherit that id.
		this.operationId = (opId == 0) ? new MurmurHash3_32().hash(String
				.valueOf(category) + ":" + String.valueOf(grp)) : opId;
		this.group = grp;
		this.startTime = System.currentTimeMillis();
		this.ownerThreadContext = threadLocalContext.get();
		this.threadId = ownerThreadContext.ownerThreadId;

		// The GUID comes from the owning thread's counter, using this process's logmon id and the
		// start time.
		this.guid = ownerThreadContext.getNextGUIDObj(
				GlobalLogMonContext.INSTANCE.getLogmonId(), this.startTime);

		// The child is the top transaction when its parent is a request root, or a referred root
		// whose correlation ID has no top tx id; otherwise toptxid stays null.
		GUIDObj toptxid = null;
		if (theParent.isRequestContext) {
			toptxid = guid;
		} else if (theParent.isReferredContext) {
			if (theParent.correlationId != null)
				if (theParent.correlationId.getTopTxID_asGUID() == null) {
					toptxid = guid;
				}
		}

		this.correlationId = new CorrelationID(toptxid, guid,
				theParent.getCorrelationId(), this);

		int lvl = 0;
		int seq = 0;
		// Children of a root get level 0 and sequence 0; deeper children take the parent's level+1
		// and the parent's next sibling number, 0, 1, 2 and so on.
		if (!theParent.isRoot) {
			lvl = (theParent.level + 1);
			seq = theParent.getNextSequence();
		}

		this.level = lvl;
		this.sequence = seq;
	}

	/**
	 * Zombie constructor: copies identity, timing and the sibling counter from an ended context,
	 * but starts with empty logvars under a new parent; _callEnded does not log zombies.
	 */
	public CallCtxImpl(CallCtxImpl theParent, CallCtxImpl zCtx) {
		this.isRequestContext = false;
		this.isReferredContext = false;
		this.isRoot = false;
		this.parent = theParent;

		this.logvars.set(new LogVar[0]);

		this.layer = zCtx.layer;
		this.operationId = zCtx.operationId;
		this.group = zCtx.group;
		this.startTime = zCtx.startTime;
		this.ownerThreadContext = zCtx.ownerThreadContext;
		this.threadId = zCtx.threadId;

		this.guid = zCtx.guid;
		this.level = zCtx.level;
		this.sequence = zCtx.sequence;
		this.nextSequence.set(zCtx.nextSequence.get());

		this.correlationId = CorrelationID.clone(zCtx.correlationId, this);
		this.isZombie = true;
	}

	/**
	 * Parses three hex fields separated by '-', so "a-1f-3e8" gives (10, 31, 1000). Any exception
	 * returns null, logged with the input unless ignoreMisformatted is set.
	 */
	public static final GUIDObj parseGUID(final String guid_str,
			boolean ignoreMisformatted) {
		try {
			final String[] ids = StringUtil.splitString(guid_str, '-');
			return new GUIDObj(Long.parseLong(ids[0], 16),
					Long.parseLong(ids[1], 16), Long.parseLong(ids[2], 16));
		} catch (NullPointerException npe) {
			if (!ignoreMisformatted) {
				if (guid_str == null)
					InternalLogger.error(InternalLogger.INVALID_GUID,
							"GuidString={0}", guid_str);
				else
					InternalLogger.error(InternalLogger.INVALID_GUID,
							"GuidString={0}", guid_str, npe);
			}

			return null;
		} catch (Exception x) {
			if (!ignoreMisformatted) {
				InternalLogger.error(InternalLogger.INVALID_GUID,
						"GuidString={0}", guid_str, x);
			}
		}

		return null;
	}

	/**
	 * Returns the GUID parts in cid, tid, seq order, drawn from the calling thread's counter.
	 */
	public static long[] getNextUUID(final int clientId) {
		GUIDObj g = getNextGUID4ClientId(clientId);
		return new long[] { g.getCID(), g.getTID(), g.getSeq() };
	}

	public static GUIDObj getNextGUID4ClientId(final int clientId) {
		return threadLocalContext.get().getNextGUIDObj(clientId,
				System.currentTimeMillis());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[CallCtxImpl ");
		if (guid != null) {
			sb.append("guid=").append(guid).append(" ");
		}
		if (parent != null) {
			sb.append("parent=").append(parent.guid).append(" ");
		}
		if (layer != null) {
			sb.append("layer=").append(layer).append(" ");
		}
		sb.append("status=").append(status).append(" ");
		sb.append("level=").append(level).append(" ");
		sb.append("sequence=").append(sequence).append(" ");
		sb.append("isRoot=").append(isRoot).append(" ");
		sb.append("isReferredContext=").append(isReferredContext).append(" ");
		sb.append("isRequestContext=").append(isRequestContext).append(" ");

		if (correlationId != null) {
			sb.append("cid=").append(correlationId);
		}

		sb.append("]");

		return sb.toString();
	}

	public CorrelationID getCorrelationId() {
		if (correlationId == null) {
			return parent == null ? null : parent.getCorrelationId();
		}
		return correlationId;
	}

	/**
	 * Checks the context attached to the correlation ID first, then the weak-reference registry;
	 * returns null once the stored context has been collected.
	 */
	public static CallProfileContext locateByCorrelationId(CorrelationID cid) {
		if (cid == null)
			return null;

		ICallCtx ctx = cid.getCallCtx();
		if (ctx != null)
			return ctx;

		ICallCtxWeakReference ref = storedContexts.get(cid
				.getCorrelationIDKey());
		return (ref != null) ? ref.get() : null;
	}

	/**
	 * Registers only non-zombie contexts; a later store with the same key replaces the earlier
	 * entry.
	 */
	static void store(CorrelationID cid) {
		if (cid.getCallCtx() == null) {
			return;
		}

		if (cid.getCallCtx().isZombie()) {
			return;
		}

		String key = cid.getCorrelationIDKey();
		storedContexts.put(key, new ICallCtxWeakReference(cid.getCallCtx(),
				key, needPurging));
	}

	public static SimpleDateFormat getConsoleDateFormatter() {
		return threadLocalContext.get().getConsoleDateFormatter();
	}

	public static SimpleDateFormat getV1DateFormatter() {
		return threadLocalContext.get().getV1DateFormatter();
	}

	public static String format(GUIDObj obj) {
		if (obj == null) {
			return null;
		}

		return threadLocalContext.get().format(obj);
	}

	public static final String toString(GUIDObj obj) {
		if (obj == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(Long.toHexString(obj.getCID()));
		sb.append("-");
		sb.append(Long.toHexString(obj.getTID()));
		sb.append("-");
		sb.append(Long.toHexString(obj.getSeq()));

		return sb.toString();
	}

	/**
	 * Drains the reference queue and removes the map entry of each collected context.
	 */
	static void purge() {
		Reference<? extends ICallCtx> ref = needPurging.poll();
		while (ref != null) {
			final String id = ((ICallCtxWeakReference) ref).id;
			storedContexts.remove(id);
			ref = needPurging.poll();
		}
	}

	public boolean isReferredRoot() {
		return isReferredContext;
	}

	public boolean isRoot() {
		return isRoot;
	}

	public boolean isZombie() {
		return isZombie;
	}

	public boolean isRequestRoot() {
		return isRequestContext;
	}

	public static CallCtxImpl getCurrentContext() {
		return threadLocalContext.get().current.get();
	}

	/**
	 * When doCallEnd is set and ctx differs from the current context, the current one is ended as
	 * UNKNOWN before ctx is installed through cloneContext.
	 */
	public static void setCurrentContext(CallProfileContext ctx,
			final boolean doCallEnd) {
		CallCtxImpl curr = getCurrentContext();
		if (doCallEnd && curr != null && ctx != curr) {
			curr.callEndedUnknown();
		}
		threadLocalContext.get().current
				.set(ctx == null ? null : cloneContext((CallCtxImpl) ctx));
	}

	public static GUIDObj getNextGUID(final long ts) {
		return threadLocalContext.get().getNextGUIDObj(
				GlobalLogMonContext.INSTANCE.getLogmonId(), ts);
	}

	/*
	 * Instance Methods
	 */
	public CallProfileContext callStarted(String callLayer, String callGroup,
			LogVar<?>... logVars) {
		// Starting a child on an ended context redirects to a zombie clone; the error is logged
		// only when the caller runs on the thread that created this context.
		switch (status.get()) {
		case RUNNING:
		case CREATED:
			break;
		default:
			CallProfileContext zombieClone = createZombieClone(this);
			if (Thread.currentThread().getId() == this.threadId) {
				InternalLogger
						.error(InternalLogger.CALL_CONTEXT_REUSE_ENDED,
								"Parent already ended and starting a child on the same thread. Probably not what you wanted. Parent={0} status={1}",
								guid, status);
			}
			return zombieClone.callStarted(callLayer, callGroup, logVars);
		}

		CallCtxImpl child = new CallCtxImpl(this, this.operationId, callLayer,
				callGroup, logVars);

		// Each open sibling on the same thread is logged as an overlap, and the new child is
		// marked detached.
		for (CallCtxImpl c : children.values()) {
			checkThreadId(c, child, callLayer);
		}

		// The child becomes current and is registered before it turns RUNNING, so the logger
		// receives a running, registered child.
		child.pushCallOnCurrentThread();
		addChild(child);

		child.status.set(Status.RUNNING);
		CallLoggerImpl.callStarted(child, callLayer, callGroup, logVars);
		return child;
	}

	/**
	 * The switch has only a default branch, so the loop runs to the end of the chain and ctx is
	 * null afterwards; the zombie is then parented to a fresh initial context.
	 */
	private static CallCtxImpl createZombieClone(CallCtxImpl that) {
		CallCtxImpl ctx = that.parent;
		while (ctx != null) {
			switch (ctx.status.get()) {
			default:
				ctx = ctx.parent;
				continue;
			}
		}

		if (ctx == null) {
			ctx = (CallCtxImpl) CallProfileContext.Factory
					.createInitialContext();
		}

		CallCtxImpl zombie = new CallCtxImpl(ctx, that);
		zombie.pushCallOnCurrentThread();
		ctx.addChild(zombie);

		zombie.status.set(Status.RUNNING);
		return zombie;
	}

	/**
	 * Returns true in every case; the result only signals that the check ran.
	 */
	private boolean checkThreadId(CallCtxImpl c, CallCtxImpl that,
			String callLayer) {
		if (c != null) {
			if (c.threadId == that.threadId) {
				if (!c.detached) {
					InternalLogger
							.error(InternalLogger.CALL_CONTEXT_REUSE_OPEN,
									"Instrumentation bug: Context tries to overlap children. Child call not yet ended but callStarted() attempted on the same thread. ChildGuid={0} CurrentGuid={1} status={2}",
									c.guid, this.guid, status);
					that.detached = true;
				}
			}
		}

		return true;
	}

	/**
	 * Hands the thread slot back to the parent only if the parent is non-root and on the same
	 * thread, otherwise to null; compareAndSet leaves the slot alone if another context has become
	 * current.
	 */
	private void popCall() {
		if (ownerThreadContext != null) {
			CallCtxImpl p = this.parent;
			if (p != null && (p.isRoot || p.threadId != ownerThreadContext.ownerThreadId))
				p = null;
			ownerThreadContext.current.compareAndSet(this, p);
		}

		if (correlationId != null) {
			storedContexts.remove(correlationId.getCorrelationIDKey());
		}
	}

	private void pushCallOnCurrentThread() {
		/*
		 * Make this context the current one on its owning thread
		 */
		ownerThreadContext.current.set(this);
	}

	public Collection<CallCtxImpl> listChildren() {
		return children.values();
	}

	private void addChild(CallCtxImpl c) {
		children.put(c.guid, c);
	}

	private void removeChild(CallCtxImpl c) {
		children.remove(c.guid);
	}

	/**
	 * A stored exception turns the end into FAILED; a ReasonException gives its bare message and
	 * any other exception its toString.
	 */
	public CallProfileContext callEnded() {
		if (exception == null)
			_callEnded(Status.SUCCESS, null);
		else
			_callEnded(
					Status.FAILED,
					(exception instanceof ReasonException) ? exception
							.getMessage() : exception.toString());

		return parent;
	}

	public CallProfileContext callFailed(String reason) {
		_callEnded(Status.FAILED, reason);
		return parent;
	}

	public void callEndedUnknown() {
		_callEnded(Status.UNKNOWN, null);
	}

	/**
	 * getAndSet makes the transition atomic, so only the caller that saw RUNNING does the end
	 * work. Ending a CREATED, SUCCESS or FAILED context logs "Duplicate end" for non-zombies,
	 * while an earlier UNKNOWN end absorbs it silently. The status is overwritten either way:
	 * callEnded after callEndedUnknown leaves SUCCESS and logs nothing.
	 */
	private void _callEnded(Status withStatus, String reason) {
		Status currentStatus = status.getAndSet(withStatus);
		switch (currentStatus) {
		case RUNNING:
			/*
			 * End any children that are still open
			 */
			Collection<? extends ICallCtx> list = listChildren();
			// Each child removes itself from this map as it ends; ConcurrentHashMap iteration
			// tolerates that.
			for (CallProfileContext c : list) {
				((CallCtxImpl) c).callEndedUnknown();
			}

			if (parent != null)
				parent.removeChild(this);

			// For CLIENT/ layers, the value of the ServiceMethodName log var replaces the group
			// before logging.
			if (layer != null && layer.startsWith("CLIENT/")) {
				LogVar<?> serviceMethodName = getLogVar("ServiceMethodName");
				if (serviceMethodName != null) {
					if (serviceMethodName.getValue() != null)
						group = serviceMethodName.getValue().toString();
				}
			}
			try {
				if (!isZombie) {
					switch (withStatus) {
					case SUCCESS:
						CallLoggerImpl.callEnded(this, true, null);
						break;
					case FAILED:
						CallLoggerImpl.callEnded(this, false, reason);
						break;
					default:
						CallLoggerImpl.callEnded(this, false, "Unfinished");
						break;
					}
				}
			} finally {
				// Runs even if logging throws, so the thread slot and the registry entry are still
				// cleared.
				popCall();
			}
			break;
		case UNKNOWN:
			return;
		default:
			if (!isZombie)
				CallLoggerImpl.logError(this, "Duplicate end",
						LogVar.with("tx.loggedEnd", startTime + duration),
						LogVar.with("tx.loggedStatus", currentStatus));
			break;
		}
	}

	/**
	 * An UNKNOWN end also counts as failed.
	 */
	public boolean isFailed() {
		switch (status.get()) {
		case FAILED:
		case UNKNOWN:
			return true;
		default:
			break;
		}

		return false;
	}

	public void logException(Throwable t) {
		logException(t, true);
	}

	/**
	 * Only records the failure; the status changes when callEnded runs.
	 */
	public void markFailed(String reason) {
		this.exception = new ReasonException(reason);
		addLogvars(LogVar.with("tx.failmsg", reason));
	}

	public void logException(Throwable t, boolean markFailed) {
		CallLoggerImpl.logException(this, t);
		if (markFailed)
			this.exception = t;
	}

	/*
	 * Attribute methods
	 */
	public Status getStatus() {
		return status.get();
	}

	private LogVar<?> getLogVar(String name) {
		if (name == null)
			return null;

		for (Object lv : logvars.get()) {
			if (lv instanceof LogVar) {
				if (name.equals(((LogVar<?>) lv).getName()))
					return (LogVar<?>) lv;
			}
		}

		return null;
	}

	/**
	 * Copy-on-write append, retried until compareAndSet succeeds, so concurrent adds are not lost;
	 * logvars must already hold an array, which only non-root constructors set.
	 */
	public void addLogvars(LogVar<?>... lv) {
		if (lv == null || lv.length <= 0)
			return;

		Object[] prev;
		Object[] a;
		do {
			prev = logvars.get();
			a = new Object[prev.length + lv.length];
			System.arraycopy(prev, 0, a, 0, prev.length);
			System.arraycopy(lv, 0, a, prev.length, lv.length);
		} while (!logvars.compareAndSet(prev, a));
	}

	public ICallCtx getParent() {
		return parent;
	}

	public long getStartTime() {
		return startTime;
	}

	public Object[] getLogVars() {
		return logvars.get();
	}

	public GUIDObj getGUID() {
		return guid;
	}

	public String getGroup() {
		return group;
	}

	public String getLayer() {
		return layer;
	}

	public int getSequence() {
		return sequence;
	}

	public int getNextSequence() {
		return this.nextSequence.getAndIncrement();
	}

	public int getLevel() {
		return level;
	}

	/**
	 * If no child time was counted yet, nestedElapsedTime takes the whole duration and
	 * getLocalJavaTime returns 0; otherwise local time is duration minus the children's time, e.g.
	 * 50-30=20.
	 */
	public void setDuration(int dur) {
		if (nestedElapsedTime == 0)
			nestedElapsedTime = dur;
		duration = dur;
	}

	public int getDuration() {
		return duration;
	}

	public int getCumulativeNestedJavaTime() {
		return nestedCumulativeJavaTime + getLocalJavaTime();
	}

	public int getLocalJavaTime() {
		return duration - nestedElapsedTime;
	}

	public void countNestedJavaTime(int child_duration,
			int child_cumulativeJavaTime) {
		nestedElapsedTime += child_duration;
		nestedCumulativeJavaTime += child_cumulativeJavaTime;
	}

	public void countException() {
		exceptionCount++;
	}

	public void countExceptions(int n) {
		exceptionCount += n;
	}

	public int getExceptionCount() {
		return exceptionCount;
	}

	public int getOperationID() {
		return operationId;
	}

	/**
	 * Low 12 bits are the per-millisecond counter, so seq 4096006 gives 6.
	 */
	public static int getSequenceFromGuid(GUIDObj obj) {
		return (int) (obj.getSeq() & 0xFFF);
	}

	/**
	 * seq>>12 restores the millisecond time without its top bits, which are taken from the current
	 * clock; the result equals the GUID time when both share those top 12 bits.
	 */
	public static long getTimeFromGuid(GUIDObj obj) {
		long t = System.currentTimeMillis();
		t = t & TIME_MASK;
		return t | (obj.getSeq() >> 12);
	}

	public static long getThreadIdFromGuid(GUIDObj obj) {
		return obj.getTID();
	}

	/**
	 * A LogVar is kept, an enum becomes (simple class name, constant name), and a String is a
	 * name, trailing '=' stripped, with the next element as its value; other types are dropped. A
	 * null becomes "{null}" and then acts as a name. Example: ("user=", "bob", 5) gives
	 * [user=bob].
	 */
	public static LogVar<?>[] toLogVars(Object... lv) {
		ArrayList<LogVar<?>> a = new ArrayList<LogVar<?>>();
		if (lv != null) {
			for (int i = 0; i < lv.length; i++) {
				Object o = lv[i];
				if (o == null) {
					o = "{null}";
				}
				if (o instanceof LogVar) {
					a.add((LogVar<?>) o);
				} else if (o instanceof Enum) {
					String name = ((Enum<?>) o).getClass().getSimpleName();
					String value = ((Enum<?>) o).name();
					a.add(LogVar.with(name, value));
				} else if (o instanceof String) {
					String name = (String) o;
					if (name.endsWith("="))
						name = name.substring(0, name.length() - 1);
					Object value = "{null}";
					if (++i < lv.length) {
						value = lv[i];
						if (value == null) {
							value = "{null}";
						}
					}

					a.add(LogVar.with(name, value));
				}
			}
		}
		return a.toArray(new LogVar<?>[a.size()]);
	}

	/**
	 * Marks this context detached and moves the thread's current context to the parent without
	 * ending this one.
	 */
	public CallProfileContext detach() {
		detached = true;
		setCurrentContext(this.getParent(), false);
		return this;
	}

	public boolean isDetached() {
		return detached;
	}

	/**
	 * Removing the entry discards the thread's GUID counter, formatters and current context; the
	 * next access builds a fresh one with the counter and last at 0.
	 */
	public static void cleanupThreadLocal() {
		threadLocalContext.remove();

		/*
		 * resetting the weakly referenced in progress context on the thread
		 * local is handled by the removal
		 */
	}

	public long getThreadId() {
		return threadId;
	}
}
