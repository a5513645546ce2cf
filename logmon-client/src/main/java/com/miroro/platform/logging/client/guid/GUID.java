/*
 * Wraps a CorrelationID and reads transaction, top-level transaction, session and request ids from
 * it. The deprecated accessors fill in the rest of the older format. Application, service, host
 * and process values come from the GlobalLogMonContext singleton. Thread, time and sequence are
 * pulled from the transaction id, parsed as a GUIDObj through CallCtxImpl. getGUIDString joins
 * these with DELIMITER, and getGuidStringWithChildStr appends the level between CHILD_DELIMITER
 * dots. The level is the only mutable state, and it affects only that second string.
 */
package com.miroro.platform.logging.client.guid;

import com.miroro.platform.logmonimpl.builder.impl.GUIDObj;
import com.miroro.platform.logmonimpl.context.CallCtxImpl;
import com.miroro.platform.logmonimpl.context.CorrelationID;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

/**
 * GUID (or guid) provides helper methods to allow you to parse the values enclosed in the guid. A guid has information about the 
 * application, thread, root level and other related metadata.
 */
public final class GUID implements Cloneable{
	/**
	 * Separator that getGUIDString places between every part, also returned by getDelimiter.
	 */
	public static final String DELIMITER = "-";
	public static final String CHILD_DELIMITER = ".";
	public static final String THREAD_DELIMITER = "#";
	public static final String THREAD_LITERAL = "T";
	public static final String THREAD_INDEX_START = "[";
	public static final String THREAD_INDEX_END = "]";	
	/**
	 * Defaults to 0 and changes only through setLevel, so getGuidStringWithChildStr prints ".0."
	 * unless a caller sets it.
	 */
	private int level;
	
	private final CorrelationID correlationID;

	/**
	 * Parses the string with the CorrelationID constructor; getCorrelationID turns it back into
	 * text via toString.
	 */
	public static GUID fromCorrelationID(String cid_str){
		return new GUID(new CorrelationID(cid_str));
	}

	public String getCorrelationID(){
		return this.correlationID.toString();
	}

	/**
	 * Hands back the wrapped instance held in the field itself, so the caller shares it with this
	 * GUID.
	 */
	public static CorrelationID toCorrelationID(GUID guid){
		return guid.correlationID;
	}

	public static String createTestCorrelationID(int logmonId, String sid, String rname){
		return CorrelationID.createTestCorrelationID(logmonId, sid, rname).toString();
	}
	
	public GUID(CorrelationID cid){
		this.correlationID = cid;
	}

	public String getCurrentTransactionID(){
		return correlationID.getTxID();
	}

	/**
	 * This method returns the topmost transactionID in the chain of transactions.
	 */
	public String getTopTransactionID(){
		return correlationID.getTopTxID();
	}

	public String getSessionID(){
		return correlationID.getSessionID();
	}

	public String getRequestID(){
		return correlationID.getRequestID();
	}

	@Deprecated
	public String getGuid() {
		return getCurrentTransactionID();
	}

	@Deprecated
	public String getAppID() {
		return GlobalLogMonContext.INSTANCE.getAppId();
	}
	@Deprecated
	public String getServiceID() {
		return GlobalLogMonContext.INSTANCE.getServiceId();
	}
	@Deprecated
	public String getHostID() {
		return GlobalLogMonContext.INSTANCE.getHostName();
	}
	@Deprecated
	public String getProcessID() {
		return GlobalLogMonContext.INSTANCE.getProcessId();
	}
	@Deprecated
	public String getThreadID() {
		// When the transaction id cannot be produced as a GUIDObj, this returns null; otherwise
		// the thread id is rendered in hex, e.g. 255 becomes "ff".
		GUIDObj guid = correlationID.getTxID_asGUID();
		return guid != null? Long.toHexString(CallCtxImpl.getThreadIdFromGuid(guid)): null;
	}
	
	@Deprecated
	public long getTime() {
		GUIDObj guid = correlationID.getTxID_asGUID();
		// A transaction id with no GUIDObj form yields 0 here, and getRandom below does the same.
		return guid != null? CallCtxImpl.getTimeFromGuid(guid): 0;
	}
	@Deprecated
	public int getRandom() {
		GUIDObj guid = correlationID.getTxID_asGUID();
		return guid != null? CallCtxImpl.getSequenceFromGuid(guid): 0;
	}

	@Deprecated
	public int getIndex() {
		return 0;
	}
	@Deprecated
	public String getChildStr() {
		return null;
	}
	@Deprecated
	public static String getDelimiter() {
		return DELIMITER;
	}
	@Deprecated
	public String getGUIDString() {
		// Only the application id gets a fallback ("app"). The other parts go to
		// StringBuilder.append as they are, so a null one shows as the text "null", e.g.
		// "app-svc-host-ff-1700-3".
		StringBuilder strBuilder = new StringBuilder();
		String appID = getAppID();						
		if (appID != null)
			strBuilder.append(appID).append(DELIMITER);
		else			
			strBuilder.append("app").append(DELIMITER);			
		strBuilder.append(getServiceID()).append(DELIMITER);
		strBuilder.append(getHostID());
		strBuilder.append(DELIMITER);
		strBuilder.append(getThreadID());
		strBuilder.append(DELIMITER);
		strBuilder.append(getTime());
		strBuilder.append(DELIMITER);
		strBuilder.append(getRandom());		
		return strBuilder.toString();
	}
	
	@Deprecated
	public String getGuidStringWithChildStr() {
		// Because getChildStr returns null, the result ends with the level and a trailing dot,
		// e.g. with level 2: "app-svc-host-ff-1700-3.2.".
		String str = getGUIDString() + CHILD_DELIMITER + this.getLevel() + CHILD_DELIMITER;
		String cs = getChildStr();
		if (cs != null)
			str += cs; 
		return str;
	}

	// ---------------------------------
	// Deprecated APIs

	@Deprecated
	public GUID getChildGUID() {
		return null;
	}

	@Deprecated
	public GUID getChildThreadGUID(String threadID) {
		return null;
	}
	
	@Deprecated
	public void setLevel(int level)
	{
		this.level = level;
	}
	
	@Deprecated
	public int getLevel()
	{
		return this.level;
	}
}
