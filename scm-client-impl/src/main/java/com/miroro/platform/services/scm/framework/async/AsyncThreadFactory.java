/*
 * Creates threads named prefix-N, with N counting from 1 for each factory (p-1, p-2, ...), each
 * marked daemon or not as fixed at construction.
 */
package com.miroro.platform.services.scm.framework.async;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of an executor with a prefix and a counter.
 */
public class AsyncThreadFactory implements ThreadFactory {

	/**
	 * Atomic so threads created concurrently never get the same number.
	 */
	private final AtomicInteger count = new AtomicInteger();

	private final String prefix;

	private final boolean daemon;

	public AsyncThreadFactory(String prefix, boolean daemon) {
		this.prefix = prefix;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
		thread.setDaemon(daemon);
		return thread;
	}
}
