package com.miroro.platform.logmonimpl.builder.impl;

/**
 * Code location: class, method and line
 */
public final class CodeLcn {
    /**
     * Class in which code execution is located
     */
    @Deprecated
    public String cls;

    /**  Method in which code execution is located
     *
     */
    @Deprecated
    public String mtd;

    /*  Line of the code where execution is located
     *
     */
    @Deprecated
    public Integer ln;

    public CodeLcn() {
    }

    /**
     * Values are stored as given. ln may be null, and getLn then returns null, while setLn only
     * takes a primitive.
     */
    public CodeLcn(String cls, String mtd, Integer ln) {
        this.cls = cls;
        this.mtd = mtd;
        this.ln = ln;
    }


    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }

    /**
     * Returns the String field typed as CharSequence.
     */
    public CharSequence getMtd() {
        return mtd;
    }

    public void setMtd(String mtd) {
        this.mtd = mtd;
    }

    public Integer getLn() {
        return ln;
    }

    public void setLn(int ln) {
        this.ln = ln;
    }
}
