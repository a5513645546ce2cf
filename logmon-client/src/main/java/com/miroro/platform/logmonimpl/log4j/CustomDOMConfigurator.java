package com.miroro.platform.logmonimpl.log4j;

import java.util.Properties;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j from XML, resolving ${...} variables from the given properties (then from
 * the system properties, as log4j does).
 */
class CustomDOMConfigurator extends DOMConfigurator {

	private final Properties props;

	CustomDOMConfigurator(Properties props) {
		this.props = props;
	}

	@Override
	protected String subst(String value) {
		return subst(value, props);
	}
}
