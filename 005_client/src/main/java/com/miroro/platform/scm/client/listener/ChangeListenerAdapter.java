package com.miroro.platform.scm.client.listener;

import com.miroro.platform.scm.client.context.Context;

import java.util.List;

/***
 *         Change Listener with empty implementations,
 *         to be extended for the needed callbacks.
 */

public class ChangeListenerAdapter implements ChangeListener {
	
	/**
	 * Every callback ignores the change, so subclasses override only what they need.
	 */
	public void configurationChanged(String version, List<ChangeLog> changes, Context context){
	}

	/**
	 * The first argument is what ChangeListener names version; parameter names do not affect
	 * overriding.
	 */
	public void propertyChanged(String key, ChangeLog log, Context context){
	}

	public void configurationBeanChanged(String version, List<ChangeLog> changes, Context context, Class<?> c, Object bean){
	}

}
