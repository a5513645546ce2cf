package com.miroro.platform.scm.client.listener;

import com.miroro.platform.scm.client.context.Context;

import java.util.List;

/***
 *         Change Listener can be registered to
 *         receive updates to the configuration.
 */

public interface ChangeListener {

	/**
	 * 	When a configuration changes this method gets invoked with the changes.
	 * @param configName
	 * @param changes
	 * @param context
	 */
	public void configurationChanged(String configName, List<ChangeLog> changes, Context context);
	/**
	 * When a speciffic property within the configuration changes this method gets invoked.
	 * @param configName
	 * @param changeLog
	 * @param context
	 */
	public void propertyChanged(String configName, ChangeLog changeLog, Context context);
	/**
	 * When a configuration bean changes this method gets invoked.
	 * @param configName
	 * @param changes
	 * @param context
	 * @param c
	 * @param bean
	 */
	public void configurationBeanChanged(String configName, List<ChangeLog> changes, Context context, Class<?> c, Object bean);

	
	
}
