package com.miroro.platform.logmonimpl.facade;

import com.miroro.platform.logmonimpl.context.ILoggerBridge;

/**
 * Bridge used when no logging bridge could be created: it drops everything.
 */
final class NullLoggerBridge implements ILoggerBridge {

	public void info(String msg, Throwable cause) {
	}

	public void warn(String msg, Throwable cause) {
	}

	public void error(String msg, Throwable cause) {
	}

	public void log(int level, String name, Throwable t, String msg, long time, String txnId,
			String startTxnId, String serverGen) {
	}
}
