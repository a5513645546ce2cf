package com.miroro.platform.services.scm.logging;

import java.util.logging.Level;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Key class that exposes all methods for logging architecture.
 * Relies on LoggerFactory class to determine the appropriate logger to use 
 * and returns the respective Slf4j/Java Logger objects.
 * 
 */
public final class Logger {

	/**
	 * Instances come only from getLogger, which attaches the java.util.logging logger; the Slf4j
	 * logger is fetched lazily.
	 */
	private Logger(Class<?> clazz) {
		
		this.clazz = clazz;
	}
	
	/**
	 * Slf4j Logger object
	 */
	private org.slf4j.Logger slf4jLogger = null;
	
	/**
	 * Java Logger object
	 */
	private java.util.logging.Logger javaLogger = null;
	
	/**
	 * Class object
	 */
	private final Class<?> clazz;
	
	/**
	 * @param clazz Class
	 * @return Logger
	 */
	static Logger getLogger(Class<?> clazz) {
		
		Logger logger = new Logger(clazz);
		// Built eagerly so a java.util.logging fallback is ready whenever useSlf4j() returns
		// false.
		logger.javaLogger = LoggerFactory.getJavaLogger(clazz);
		
		return logger;
	}
	
	
	/**
	 * Is trace level enable
	 * @return boolean
	 */
	public boolean isTraceEnabled() {
		
		// Level mapping used throughout: trace to FINER, debug to FINE, info to INFO, warn to
		// WARNING, error to SEVERE.
		return useSlf4j() ? slf4jLogger.isTraceEnabled() : javaLogger.isLoggable(Level.FINER);
	}
	
	/**
	 * @param format String
	 * @param args Object...
	 */
	public void trace(String format, Object...args) {
		
		// Checked first so arguments are not formatted when the level is off.
		if (!isTraceEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			// Slf4j fills the {} placeholders itself; the java.util.logging path fills them
			// beforehand with MessageFormatter.
			slf4jLogger.trace(format, args);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.FINER, ft.getMessage());
		}
	}
	
	/**
	 * @param t Throwable
	 * @param format String
	 * @param args Object...
	 */
	public void trace(Throwable t, String format, Object...args) {
		
		if (!isTraceEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			// The message is formatted first and the throwable passed on its own, so it is logged
			// as the exception and not taken as a placeholder argument.
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			slf4jLogger.trace(ft.getMessage(), t);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.FINER, ft.getMessage(), t);
		}
	}
	
	/**
	 * @return boolean
	 */
	public boolean isDebugEnabled() {
		
		return useSlf4j() ? slf4jLogger.isDebugEnabled() : javaLogger.isLoggable(Level.FINE);
	}
	
	/**
	 * @param format String
	 * @param args Object...
	 */
	public void debug(String format, Object...args) {
		
		if (!isDebugEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			slf4jLogger.debug(format, args);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.FINE, ft.getMessage());
		}
	}
	
	/**
	 * @param t Throwable
	 * @param format String
	 * @param args Object...
	 */
	public void debug(Throwable t, String format, Object...args) {
		
		if (!isDebugEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			slf4jLogger.debug(ft.getMessage(), t);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.FINE, ft.getMessage(), t);
		}
	}
	
	/**
	 * @return boolean
	 */
	public boolean isInfoEnabled() {
		
		return useSlf4j() ? slf4jLogger.isInfoEnabled() : javaLogger.isLoggable(Level.INFO);
	}
	
	/**
	 * @param format String
	 * @param args Object...
	 */
	public void info(String format, Object...args) {
		
		if (!isInfoEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			slf4jLogger.info(format, args);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.INFO, ft.getMessage());
		}
	}
	
	/**
	 * @param t Throwable
	 * @param format String
	 * @param args Object...
	 */
	public void info(Throwable t, String format, Object...args) {
		
		if (!isInfoEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			slf4jLogger.info(ft.getMessage(), t);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.INFO, ft.getMessage(), t);
		}
	}
	
	/**
	 * @return boolean
	 */
	public boolean isWarnEnabled() {
		
		return useSlf4j() ? slf4jLogger.isWarnEnabled() : javaLogger.isLoggable(Level.WARNING);
	}
	
	/**
	 * @param format String
	 * @param args Object...
	 */
	public void warn(String format, Object...args) {
		
		if (!isWarnEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			slf4jLogger.warn(format, args);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.WARNING, ft.getMessage());
		}
	}
	
	/**
	 * @param t Throwable
	 * @param format String
	 * @param args Object...
	 */
	public void warn(Throwable t, String format, Object...args) {
		
		if (!isWarnEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			slf4jLogger.warn(ft.getMessage(), t);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.WARNING, ft.getMessage(), t);
		}
	}
	
	/**
	 * @return boolean
	 */
	public boolean isErrorEnabled() {
		
		return useSlf4j() ? slf4jLogger.isErrorEnabled() : javaLogger.isLoggable(Level.SEVERE);
	}
	
	/**
	 * @param format String
	 * @param args Object...
	 */
	public void error(String format, Object...args) {
		
		if (!isErrorEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			slf4jLogger.error(format, args);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.SEVERE, ft.getMessage());
		}
	}
	
	/**
	 * @param t Throwable
	 * @param format String
	 * @param args Object...
	 */
	public void error(Throwable t, String format, Object...args) {
		
		if (!isErrorEnabled()) {
			return;
		}
		
		if (useSlf4j()) {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			slf4jLogger.error(ft.getMessage(), t);
		} else {
			FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
			javaLogger.log(Level.SEVERE, ft.getMessage(), t);
		}
	}
	
	/**
	 * Method that helps to identify the right logging package to use.
	 * @return boolean
	 */
	private boolean useSlf4j() {
		
		// The answer can change from false to true while LoggerFactory is still undecided, so it
		// is asked on every call; the Slf4j logger is fetched the first time the answer is true
		// and then kept.
		boolean useSlf4j = LoggerFactory.useSlf4j();
		if (useSlf4j && slf4jLogger == null) {
			slf4jLogger = LoggerFactory.getSlf4jLogger(clazz);
		}
		return useSlf4j;
	}
	
	
}
