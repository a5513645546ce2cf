package com.miroro.platform.logmonimpl.builder.impl;

/**
 * Log variable: name and value, the serialisable form of a LogVar
 */
public final class LogVarObj {
    /**
     * Variable name
     */
    @Deprecated
    public CharSequence name;

    /**
     * Variable value
     */
    @Deprecated
    public Object value;

    public LogVarObj() {
    }

    public LogVarObj(CharSequence name, Object value) {
        this.name = name;
        this.value = value;
    }

    public CharSequence getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
