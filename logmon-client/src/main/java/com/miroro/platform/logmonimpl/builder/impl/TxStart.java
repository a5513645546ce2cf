/*
 * Mutable record for a transaction start: the parent object, transaction name, stack level and
 * sequence number. Public fields and accessors share the same storage.
 */
package com.miroro.platform.logmonimpl.builder.impl;

/**
 * Transaction start message
 */
public final class TxStart {

    /**
     * Parent transaction
     */
    @Deprecated
    public Object parent;
    /**
     * Transaction name
     */
    @Deprecated
    public CharSequence tName;

    /**
     * Level of the stack
     */
    @Deprecated
    public int lvl;

    /**
     * Sequence number kept as a long.
     */
    @Deprecated
    public long seq;

    public TxStart() {

    }

    /**
     * lvl and seq are unboxed, so a null for either throws NullPointerException. tName can be any
     * CharSequence and is stored as given.
     */
    public TxStart(Object parent, CharSequence tName, Integer lvl, Long seq) {
        this.parent = parent;
        this.tName = tName;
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
     * Returns the stored CharSequence itself, so a mutable one, such as a StringBuilder, can
     * change after being set.
     */
    public CharSequence getTName() {
        return tName;
    }

    public void setTName(CharSequence tName) {
        this.tName = tName;
    }

    public int getLvl() {
        return lvl;
    }

    public void setLvl(int lvl) {
        this.lvl = lvl;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
