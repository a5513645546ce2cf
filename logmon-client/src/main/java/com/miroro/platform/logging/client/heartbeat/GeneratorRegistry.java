/*
 * Singleton holding generators added through register. The same list is returned to callers, who
 * can walk it and call generate on each.
 */
package com.miroro.platform.logging.client.heartbeat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common registrar for heartbeat generators. It is a singleton class provided to manage generators.
 */
@Deprecated
public final class GeneratorRegistry {
	public final static GeneratorRegistry instance = new GeneratorRegistry();

	/**
	 * Copy-on-write, so iterating the returned list works from a snapshot and does not fail while
	 * register runs.
	 */
	private final List<Generator> registeredGenerators = new CopyOnWriteArrayList<Generator>();

	private GeneratorRegistry() { }
	
	@Deprecated
	public static GeneratorRegistry getInstance() {
		return instance;
	}

	@Deprecated
	public void register(Generator generator) {
		registeredGenerators.add(generator);
	}

	@Deprecated
	public List<Generator> getRegisteredGenerators() {
		return registeredGenerators;
	}
}
