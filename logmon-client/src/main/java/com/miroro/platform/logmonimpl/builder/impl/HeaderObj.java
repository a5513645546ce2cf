/*
 * Mutable header of a log entry: identifiers for the entry and its transactions, a millisecond
 * timestamp, where the entry was produced (data center, environment, server, application, page,
 * session, request), the code location and the message type. Public fields and getter/setter pairs
 * share the same storage, and nothing is validated or copied. The default constructor leaves every
 * reference null and ts and OID at 0.
 */
package com.miroro.platform.logmonimpl.builder.impl;

/**
 * Optimized human unreadable serializable header type
 */
public final class HeaderObj {
    /**
     * Entry Id
     *
     */
    @Deprecated
    public GUIDObj EID;


    /**
     * Milliseconds as timestamp
     */
    @Deprecated
    public long ts;

    /**
     * Data center id
     *
     */
    @Deprecated
    public String dcId;


    /**
     * Environment
     *
     */
    @Deprecated
    public String env;


    /**
     * Server id
     *
     */
    @Deprecated
    public String srvrId;


    /**
     * Environment type
     *
     */
    @Deprecated
    public String envType;


    /**
     * Application Id. String that uniquely identifies application
     *
     */
    @Deprecated
    public String appId;


    /**
     * Application version
     *
     */
    @Deprecated
    public String appVer;


    /**
     * Page that initiated the logging
     *
     */
    @Deprecated
    public String page;


    /**
     * User session id
     *
     */
    @Deprecated
    public String SID;


    /**
     * Request id
     *
     */
    @Deprecated
    public String RID;

    /**
     * Nested log entries order ID
     *
     */
    @Deprecated
    public int OID;


    /**
     * Transaction id
     *
     */
    @Deprecated
    public GUIDObj txID;


    /**
     * Top level transaction id
     *
     */
    @Deprecated
    public GUIDObj topTxID;


    /**
     * Location of the log method call (class::method:line)
     *
     */
    @Deprecated
    public CodeLcn lcn;


    /**
     * Message type
     *
     */
    @Deprecated
    public MessageType msgType;

    // constructor

    public HeaderObj() {
    }

    /**
     * Sets every field except OID, which stays 0 unless set through setOID or the public field. ts
     * is a Long unboxed into a long, so a null ts throws NullPointerException.
     */
    public HeaderObj(GUIDObj eID, Long ts, String dcId, String env, String srvrId, String envType, String appId, String appVer, String page, String SID, String RID, GUIDObj txID, GUIDObj topTxID, CodeLcn lcn, MessageType msgType) {
        // The field name differs in case from the parameter, so this assignment needs no this
        // qualifier.
        EID = eID;
        this.ts = ts;
        this.dcId = dcId;
        this.env = env;
        this.srvrId = srvrId;
        this.envType = envType;
        this.appId = appId;
        this.appVer = appVer;
        this.page = page;
        this.SID = SID;
        this.RID = RID;
        this.txID = txID;
        this.topTxID = topTxID;
        this.lcn = lcn;
        this.msgType = msgType;
    }

    public GUIDObj getEID() {
        return EID;
    }

    public void setEID(GUIDObj EID) {
        this.EID = EID;
    }

    /**
     * Milliseconds as a primitive long, so an unset header reads 0 rather than null.
     */
    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public String getDcId() {
        return dcId;
    }

    public void setDcId(String dcId) {
        this.dcId = dcId;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getSrvrId() {
        return srvrId;
    }

    public void setSrvrId(String srvrId) {
        this.srvrId = srvrId;
    }

    public String getEnvType() {
        return envType;
    }

    public void setEnvType(String envType) {
        this.envType = envType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public String getRID() {
        return RID;
    }

    public void setRID(String RID) {
        this.RID = RID;
    }

    /**
     * Order of nested log entries; the only ways to set it are this setter and the public field.
     */
    public int getOID() {
        return OID;
    }

    public void setOID(int OID) {
        this.OID = OID;
    }

    /**
     * txID and topTxID are separate GUIDObj references; nothing here links them or checks that
     * they agree.
     */
    public GUIDObj getTxID() {
        return txID;
    }

    public void setTxID(GUIDObj txID) {
        this.txID = txID;
    }

    public GUIDObj getTopTxID() {
        return topTxID;
    }

    public void setTopTxID(GUIDObj topTxID) {
        this.topTxID = topTxID;
    }

    /**
     * Returns the stored CodeLcn object itself, so changes made through it show up in this header.
     */
    public CodeLcn getLcn() {
        return lcn;
    }

    public void setLcn(CodeLcn lcn) {
        this.lcn = lcn;
    }

    /**
     * May be null when neither the constructor nor the setter supplied a type.
     */
    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }
}
