/*
 * Defines internal diagnostic messages, each pairing a LogMonModule with a format string. Every
 * constant registers itself with InternalLogger when the enum is initialized. Its throttling flag
 * starts from the module's doThrottle value and can be changed later through
 * setThrottlingInterval, which registers the message again.
 */
package com.miroro.platform.logmonimpl;

import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.context.InternalMessage;
import com.miroro.platform.logmonimpl.context.LogMonModule;

public enum LoggingSystemMessages implements InternalMessage {

    // Common task related messages:
    // A timer has started.
    SYSTEM_WIDE_SYNC_TIMER_START(LogMonModule.TIMER, "timer started in %s mode with interval of %d ms."),
    MINUTE_TIMER_START(LogMonModule.TIMER, "minute timer started with interval of %d ms."),

    LOG_FILENAME_NOT_SPECIFIED(LogMonModule.CONTEXT_INITIALIZATION,"Log filename property is not specified. Keep the existing log filename: \"%s\""),
    LOG_FILENAME(LogMonModule.CONTEXT_INITIALIZATION, "Log file location \"%s\""),
    SCM_INIT_FAILED(LogMonModule.CONTEXT_INITIALIZATION,"Failed to initialize SCM"),
    INIT_PARAMS(LogMonModule.CONTEXT_DISCOVERY,"PLC initialized with ENV: %s, DC: %s, Host: %s, App: %s, Version: %s"),
    INIT_PENDING(LogMonModule.CONTEXT_DISCOVERY,"Still disabled because the following context properties are 'UNKNOWN': %s. For how to set these properties, please refer to https://docs.logging.example/setup");

    final LogMonModule module;

    /**
     * Volatile, so a value written by setThrottlingInterval on one thread is visible to readers on
     * other threads.
     */
    volatile long throttlingInterval = 60000;
    volatile boolean doThrottling;

    final String formatter;


    LoggingSystemMessages(LogMonModule module, String formatter) {
        this.module = module;
        this.formatter = formatter;
        this.doThrottling = module.doThrottle;
        InternalLogger.registerMessage(this);
    }

    @Override
    public boolean includeAPI() {
        return module.includeAPI;
    }

    @Override
    public boolean doForwardToLogs() {
        return module.doForwardToLogs;
    }

    @Override
    public boolean doThrottling() {
        return doThrottling;
    }

    @Override
    public long getThrottlingInterval() {
        return throttlingInterval;
    }

    @Override
    public void setThrottlingInterval(long i) {
        // Any interval of zero or less turns throttling off: 0 gives doThrottling false with an
        // interval of 0, while 30000 turns it on.
        doThrottling = i > 0;
        throttlingInterval = i;
        InternalLogger.registerMessage(this);
    }

    @Override
    public String formatter() {
        return formatter;
    }

}
