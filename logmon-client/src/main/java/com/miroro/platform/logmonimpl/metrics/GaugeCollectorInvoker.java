/*
 * Supplies one registered gauge source: runs it against a collector, reports whether an object
 * owns it, and gives the naming parts for its collector.
 */
package com.miroro.platform.logmonimpl.metrics;

import com.miroro.platform.logmon.MetricsGaugeCollector;

public interface GaugeCollectorInvoker {

	void runCollector(MetricsGaugeCollector collector);

	boolean isOwnedBy(Object obj);

	String getFamilyName();

	String[] getFamilyNameComponents();
	
	String getPrefix();
	
	String getSubType();
	
	String getCategory();


}
