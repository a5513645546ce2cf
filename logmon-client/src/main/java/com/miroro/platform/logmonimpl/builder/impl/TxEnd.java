/*
 * Mutable record for a transaction end: the parent object, completion status, elapsed
 * milliseconds, stack level and sequence number. Public fields and accessors share the same
 * storage.
 */
package com.miroro.platform.logmonimpl.builder.impl;

/**
 * Transaction end message
 */
public final class TxEnd {
    /**
     * Parent transaction
     */
    @Deprecated
    public Object parent;

    @Deprecated
    public Boolean completionStatus;

    @Deprecated
    public int milliseconds;

    /**
     * Level of stack
     */
    @Deprecated
    public int lvl;

    @Deprecated
    public int seq;

    public TxEnd() {

    }

    /**
     * The Integer arguments are unboxed into int fields, so a null for any of them throws
     * NullPointerException. completionStatus stays a Boolean and may be null.
     */
    public TxEnd(Object parent, Boolean completionStatus,
                 Integer milliseconds, Integer lvl, Integer seq) {
        this.parent = parent;
        this.completionStatus = completionStatus;
        this.milliseconds = milliseconds;
        this.lvl = lvl;
        this.seq = seq;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }


    /**
     * Can return null if the constructor got a null status. The setter takes a primitive, so once
     * set through it the value is never null.
     */
    public Boolean getCompletionStatus() {
        return completionStatus;
    }

    public void setCompletionStatus(boolean completionStatus) {
        this.completionStatus = completionStatus;
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public int getLvl() {
        return lvl;
    }

    public void setLvl(int lvl) {
        this.lvl = lvl;
    }

    /**
     * seq is stored as an int but returned widened to long, while setSeq accepts only an int.
     */
    public long getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
