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
	public void configurationChanged(String configName, List<ChangeLog> changes, Context context){
	}

	public void propertyChanged(String configName, ChangeLog changeLog, Context context){
	}

	public void configurationBeanChanged(String configName, List<ChangeLog> changes, Context context, Class<?> c, Object bean){
	}

}
