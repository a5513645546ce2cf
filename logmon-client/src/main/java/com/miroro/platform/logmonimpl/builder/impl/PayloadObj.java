/*
 * Mutable body of a log entry: the message text, argument list, tag list, exception details and
 * the transaction start or end records. The lists and nested objects are kept by reference, so the
 * caller's later changes to them show up here. Nothing checks which combination of parts is
 * filled.
 */
package com.miroro.platform.logmonimpl.builder.impl;

import java.util.List;

/**
 * Payload of a log entry
 */
public final class PayloadObj {
    /***
     * Log message
     */
    @Deprecated
    public String msg;

    /***
     * Serializable optimized arguments
     */
    @Deprecated
    public List<LogVarObj> lv;

    /***
     * String tags to index
     */
    @Deprecated
    public List<String> tags;

    /***
     * Exception object
     */
    @Deprecated
    public ExcObj exc;


    /**
     * Start Transaction entry
     */
    @Deprecated
    public TxStart txs;


    /**
     * End Transaction entry
     */
    @Deprecated
    public TxEnd txe;

    /**
     * Leaves every part null, so readers must allow for missing lists and records.
     */
    public PayloadObj() {

    }

    /**
     * Stores all six arguments as given, with no copying and no null checks.
     */
    public PayloadObj(String msg, List<LogVarObj> lv, List<String> tags, ExcObj exc, TxStart txs, TxEnd txe) {
        this.msg = msg;
        this.lv = lv;
        this.tags = tags;
        this.exc = exc;
        this.txs = txs;
        this.txe = txe;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Returns the stored list itself, not a copy; changing it changes this payload.
     */
    public List<LogVarObj> getLv() {
        return lv;
    }

    public void setLv(List<LogVarObj> lv) {
        this.lv = lv;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public ExcObj getExc() {
        return exc;
    }

    public void setExc(ExcObj exc) {
        this.exc = exc;
    }

    public TxStart getTxs() {
        return txs;
    }

    public void setTxs(TxStart txs) {
        this.txs = txs;
    }

    public TxEnd getTxe() {
        return txe;
    }

    public void setTxe(TxEnd txe) {
        this.txe = txe;
    }
}
