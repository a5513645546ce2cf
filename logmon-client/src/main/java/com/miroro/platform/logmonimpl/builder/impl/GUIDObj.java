/*
 * Three-part long identifier with value equality, a hash built from all three parts, and a
 * dash-separated hex text form.
 */
package com.miroro.platform.logmonimpl.builder.impl;

/**
 * GUID object
 */
public final class GUIDObj {
    /**
     * Address part
     */
    @Deprecated
    public long cID;

    /**
     * Millisecond part
     */
    @Deprecated
    public long tID;

    /**
     * Auto increment sequence number
     */
    @Deprecated
    public long seq;

    public GUIDObj() {
    }

    /**
     * The Long arguments are unboxed into primitive fields, so a null argument throws
     * NullPointerException.
     */
    public GUIDObj(Long cID, Long tID, Long seq) {
        this.cID = cID;
        this.tID = tID;
        this.seq = seq;
    }

    public long getCID() {
        return cID;
    }

    public void setCID(long cID) {
        this.cID = cID;
    }

    public long getTID() {
        return tID;
    }

    public void setTID(long tID) {
        this.tID = tID;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    /**
     * Equal only when all three parts match; null and any other type give false.
     */
    public boolean equals(Object o) {
        if (!(o instanceof GUIDObj)) {
            return false;
        }
        GUIDObj g = (GUIDObj)o;
        return g.cID == cID && g.tID == tID && g.seq == seq;
    }

    /**
     * XORs the three parts, then Long.hashCode folds the high and low 32 bits together. Example:
     * cID 1, tID 2, seq 3 XOR to 0, so the hash is 0.
     */
    public int hashCode() {
        Long l = seq ^ tID ^ cID;
        return l.hashCode();
    }

    /**
     * Hex without zero padding, so cID 1, tID 255 and seq 16 give "1-ff-10"; parts of different
     * widths stay distinguishable only by the dashes.
     */
    public String toString() {
        return Long.toHexString(cID) + '-' + Long.toHexString(tID) + '-' + Long.toHexString(seq);
    }
}
