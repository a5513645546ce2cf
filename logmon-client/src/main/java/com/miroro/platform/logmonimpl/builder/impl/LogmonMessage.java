package com.miroro.platform.logmonimpl.builder.impl;

public final class LogmonMessage  {
    /**
     * Message header
     */
    @Deprecated // it's optional, so might be set to null
    public HeaderObj hdr = new HeaderObj();

    /**
     * Log message
     */
    @Deprecated // it's optional, so might be set to null
    public PayloadObj payload;

    /**
     * Starts with an empty header and a null payload.
     */
    public LogmonMessage(){

    }

    /**
     * Creates a message from header and payload
     */
    @Deprecated
    public LogmonMessage(HeaderObj hdr, PayloadObj p) {
        // Replaces the default header with the argument as given, so a null hdr leaves the message
        // without a header.
        this.hdr = hdr;
        this.payload = p;
    }

    public HeaderObj getHdr() {
        return hdr;
    }

    public void setHdr(HeaderObj hdr) {
        this.hdr = hdr;
    }

    public PayloadObj getPayload() {
        return payload;
    }

    public void setPayload(PayloadObj payload) {
        this.payload = payload;
    }
}
