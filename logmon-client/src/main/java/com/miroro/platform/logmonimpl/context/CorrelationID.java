package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logmonimpl.builder.impl.GUIDObj;
import com.miroro.platform.logmonimpl.util.StringUtil;

/**
 * The class that provides the correlation id functionality.
 * 
 */
public final class CorrelationID implements Cloneable {
	/** The long tx id */
	private final GUIDObj tid_asGUID;
	/** The long tx id, where there is no parent */
	private final GUIDObj toptid_asGUID;

	private final String toptid;

	private final String tid;

	private String requestID;
	
	private String sessionID;
	
	private ICallCtx ctxRef;

	/**
	 * Clone a clean copy of the correlation ID
	 * 
	 * @param original
	 *            The original correlation ID
	 * @param ctx
	 *            The provided context into the correlation ID
	 */
	public CorrelationID(CorrelationID original, ICallCtx ctx) {
		// Reads the ids through the getters, so an ID built from a string copies too, and passes
		// the original as parent, which keeps its session and request ids.
		this(original.getTopTxID_asGUID(),original.getTxID_asGUID(),original,ctx);
	}

	public CorrelationID(GUIDObj toptxid, GUIDObj tid, CorrelationID parentCorrelationID,ICallCtx ctx) {	
		if(parentCorrelationID != null) {
			this.requestID = parentCorrelationID.requestID;
			this.sessionID = parentCorrelationID.sessionID;
			// The parent's top transaction id is inherited only when none is given; an explicit
			// one always wins.
			if(toptxid==null) {
				toptxid = parentCorrelationID.getTopTxID_asGUID();
			}
		} else {
			this.sessionID = null;
			this.requestID = null;
		}
		toptid_asGUID = toptxid;
		tid_asGUID = tid;
		this.tid=null;
		toptid=null;
		ctxRef = ctx;
	}

	/**
	 * Unlike the copy constructor, this keeps every field, including session, request and string
	 * ids. Only the call context is replaced.
	 */
	public static CorrelationID clone(CorrelationID original, ICallCtx ctx) {
		CorrelationID obj = (CorrelationID)original.clone();
		obj.ctxRef = ctx;
		return obj;
	}
	
	/**
	 * A minimal correlation id
	 * 
	 * @param txId
	 *            The transaction id
	 * @param topTxId
	 *            The topmost transaction id
	 */
	public CorrelationID(GUIDObj txId, GUIDObj topTxId, String sid, String rname) {
		this.tid_asGUID = txId;
		this.toptid_asGUID = topTxId;
		this.sessionID = sid;
		this.requestID = rname;
		this.toptid = null;
		this.tid = null;
		this.ctxRef = null;
	}

	public CorrelationID(GUIDObj txId, GUIDObj topTxId) {
		this.tid_asGUID = txId;
		this.toptid_asGUID = topTxId;
		this.sessionID = null;
		this.requestID = null;
		this.toptid = null;
		this.tid = null;
		this.ctxRef = null;
	}

	/**
	 * Create a correlation from an underlying string representation
	 * 
	 * @param cID
	 *            Underlying string, contains 2 - 4 parts of the correlation id: 2 - transaction unique id, topmost transaction unigue id.
	 *            3 - providing also session id 4 - providing also request id
	 */
	public CorrelationID(String cID) {
		String rid = null, sid = null, ttid = null, t = null;
		this.toptid_asGUID = null;
		this.tid_asGUID = null;
		if (cID != null) {
			// Tokens fill from the end of the field list backwards. "r,s,a,b" gives request r,
			// session s, top a, tx b; "a,b" gives top a, tx b; "b" gives tx b only. With five or
			// more tokens, the first three fill session, top and tx, and the rest are ignored.
			String[] tokens = StringUtil.splitString(cID, ',');
			int i = 0;
			if(tokens.length == 4) {
				rid = tokens[i++];
			}
			if(tokens.length >= 3) {
				sid = tokens[i++];
			}
			if(tokens.length >= 2) {
				ttid = tokens[i++];
			}
			if (tokens.length >= 1) {
				t = tokens[i++];
			}
		}
		requestID = rid;
		sessionID = sid;
		this.toptid = ttid;
		this.tid = t;
		this.ctxRef = null;
	}

	public CorrelationID() {
		this.toptid_asGUID = null;
		this.tid_asGUID = null;
		this.toptid = "0-0-0";
		this.tid = "0-0-0";
		this.sessionID = null;
		this.requestID = null;
		this.ctxRef = null;

	}

	public Object clone() {
		try {
			return super.clone();
		} catch(CloneNotSupportedException e) {
			// Unreachable, since this class implements Cloneable.
			return null;
		}
	}
	
	/**
	 * @return the ctxRef
	 */
	ICallCtx getCallCtx() {
		return ctxRef;
	}

	/**
	 * @return The log monitoring id - must be unique for the given machine
	 */
	long getLogmonIDFromTxID() {
		GUIDObj guid = getTxID_asGUID();
		// 0 stands for "no transaction id".
		return (guid == null) ? 0 : guid.getCID();
	}

	/**
	 * @return the requestID
	 */
	public String getRequestID() {
		return requestID;
	}

	/**
	 * @param requestID the requestID to set
	 */
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}

	/**
	 * @return the sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * @param sessionID the sessionID to set
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	public String getTopTxID() {
		// The string form, when present, takes priority over the GUID form.
		return toptid!=null?toptid:CallCtxImpl.format(toptid_asGUID);
	}
	
	public GUIDObj getTopTxID_asGUID() {
		// An empty top string yields null instead of being parsed.
		return (toptid_asGUID != null)?toptid_asGUID:
			((toptid!=null && !toptid.isEmpty())?
					CallCtxImpl.parseGUID(toptid,false):null);
	}
	
	public String getTxID() {
		return tid!=null?tid:CallCtxImpl.format(tid_asGUID);
	}
	
	public GUIDObj getTxID_asGUID() {
		return (tid_asGUID != null )?tid_asGUID:((tid==null)?null:CallCtxImpl.parseGUID(tid,true));
	}

	/**
	 * Create a testable correlation ID
	 * 
	 * @param logmonId
	 *            The logging id
	 * @param sid
	 *            The session id
	 * @param rname
	 *            The unique request name id
	 * @return The instance of this object
	 */
	public static CorrelationID createTestCorrelationID(int logmonId, String sid, String rname) {
		long[] uuid = CallCtxImpl.getNextUUID(logmonId);
		GUIDObj guid = new GUIDObj(uuid[0], uuid[1], uuid[2]);
		return new CorrelationID(guid, guid, sid, rname);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Unlike getCorrelationIDKey, this also stores this ID in CallCtxImpl each time it is
		// printed.
		CallCtxImpl.store(this);
		return asString(false);
	}
	
	String getCorrelationIDKey() {
		return asString(true);
	}
	
	/**
	 * The key form leaves out session and request ids so it stays stable when the setters change
	 * them. The full form is "request,session,top,tx". Request is printed only when session is
	 * set, and when there is no top id only tx is printed.
	 */
	private String asString(boolean immutableOnly) {
		StringBuilder sb = new StringBuilder();
		String tt = getTopTxID();
		if(tt != null) {
			if(immutableOnly == false && sessionID!=null) {
				if(requestID != null) {
					sb.append(requestID).append(',');
				}
				sb.append(sessionID).append(',');
			}
			sb.append(tt).append(',');
		}
		sb.append(getTxID());
		return sb.toString();		
	}
	
	public static void main(String argc[]) {
		long l = Long.parseLong("ad6120b7", 16);
		System.out.println(l);
	}
}
