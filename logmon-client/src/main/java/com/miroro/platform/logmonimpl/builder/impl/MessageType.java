package com.miroro.platform.logmonimpl.builder.impl;

/**
 * Constant names are short codes, and valueOf takes these codes, not the display names.
 */
public enum MessageType {
    ER ("ERROR") , // Error message
    WN ("WARN") , // Warning message
    IF ("INFO") , // Information message
    D0 ("DEBUG") , // default debug message type
    D1 ("FINER") , // secondary debug message type
    D2 ("FINEST") , // third level debug message type
    PS ("P-START") , // Plan Start
    PE ("P-END") , // Plan End
    CS ("C-START") , // Call Start (calling external system, such as DB or other service)
    CE ("C-END") , // Call End
    RS ("R-START") , // Resolution Start (resolving passed references)
    RE ("R-END") , // Resolution End
    TR ("T-REF"), // Transaction reference
    HB ("HB"), // heartbeat
    ME ("METRIC"), // Metric log entry
    AU ("AUDIT"), // Audit log entry
    V1EVENT ("EVENT"),
    ;

    MessageType(String name) {
        this.name = name;
    }

    /**
     * Kept apart from Enum.name(): ER.name() is "ER" while ER.getDisplayName() is "ERROR".
     */
    final String name;

    public String getDisplayName() {
        return name;
    }
}
