package com.miroro.platform.logging.client.type;

import com.miroro.platform.logmon.Logger;
import com.miroro.platform.logmonimpl.facade.LoggerImpl;

/**
 * This class is deprecated and should not be used.
 *
 */
@Deprecated
public class LogUtil {
    /**
     * The cast assumes the factory returns a LoggerImpl; otherwise class initialization fails.
     */
    static LoggerImpl logger = (LoggerImpl) Logger.Factory.getLogger(LogUtil.class);

    public static void log(String message) {
        logger.info(message);
    }
}
