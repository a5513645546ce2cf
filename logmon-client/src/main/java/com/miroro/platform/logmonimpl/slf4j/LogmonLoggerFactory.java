package com.miroro.platform.logmonimpl.slf4j;

import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.facade.LogmonSLF4JLogger;
import com.miroro.platform.logmonimpl.util.ClassPathUtils;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger factory that returns one cached LogmonSLF4JLogger per name; the cache is shared by all
 * instances and emptied only by reset.
 */
public class LogmonLoggerFactory implements ILoggerFactory {

    private static final String SLF4J_BINDER_CLASSNAME = "org.slf4j.impl.StaticLoggerBinder";

	/**
	 * Method performs the binding validation of SLF4J.
	 *
	 *  Scans the class path of the SLF4J class loader for org.slf4j.impl.StaticLoggerBinder.
	 *  -If there doesn't exist any StaticLoggerBinder, an ERROR is raised.
	 *  -Otherwise the first StaticLoggerBinder found must come from the platform logging client.
	 *  -If there exist multiple StaticLoggerBinder, all of them are reported.
	 * @return true if SL4J binding is valid.
	 */
	public static boolean slf4jBindingValidation() {

        boolean bindingValidationPassed = false;

        try {
            ClassLoader slf4jClassLoader = LoggerFactory.class.getClassLoader();
            Set<URL> binders = ClassPathUtils.findAllClassDefinitions(slf4jClassLoader, SLF4J_BINDER_CLASSNAME);
            int nBinders = binders.size();
            if (nBinders == 0) {
                InternalLogger.error(InternalLogger.SLF4J_BINDING, "Not able to find any {0}. ", SLF4J_BINDER_CLASSNAME);
                return false;
            } else {
                // Only the first binder the scan returns decides the result; any further binders
                // are reported below but do not change it.
                bindingValidationPassed = ClassPathUtils.isFromPlatformLoggingClient(slf4jClassLoader, binders.iterator().next());
                if (binders.size() > 1) {
                    // Found multiple StaticLoggerBinder in classpath
                    StringBuilder binderReport = new StringBuilder("Class path contains multiple slf4j bindings: ");
                    for (URL binder : binders) {
                        binderReport.append("\n\t");
                        binderReport.append(binder.toExternalForm());
                    }
                    InternalLogger.info(InternalLogger.SLF4J_BINDING, binderReport.toString());
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the scan counts as a failed validation instead of propagating to
            // the caller.
            InternalLogger.error(InternalLogger.SLF4J_BINDING, "Exception looking for slf4j binder. ", e);
            bindingValidationPassed = false;
        }

        return bindingValidationPassed;

    }

    /**
     * Static, so every factory instance shares one cache keyed by logger name.
     */
    private static final ConcurrentMap<String, Logger> loggerMap = new ConcurrentHashMap<String, Logger>();

    @Override
    public Logger getLogger(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Logger Name can not be null");
        }

        Logger logmonLogger = loggerMap.get(name);
        if(logmonLogger != null){
            return logmonLogger;
        }

        Logger newInstance = null;  
        // loggers of Kafka and its dependencies are text only
        boolean textOnly = name.startsWith("org.apache.kafka.") || name.startsWith("kafka.") || name.startsWith("com.yammer") ||
        		name.startsWith("com.101tec") || name.startsWith("org.apache.zookeeper");
        // Plain prefix match: "kafka.server" is text only, but "kafkaserver" is not.
        LogmonSLF4JLogger logger = new LogmonSLF4JLogger(name, textOnly);
        // Two threads may build a logger for the same name at once; putIfAbsent keeps the first
        // one stored, so every caller gets that same instance.
        Logger oldInstance = loggerMap.putIfAbsent(name, logger);
        return (oldInstance == null) ? logger : oldInstance;

    }

    /**
     * Empties the cache so later getLogger calls create new loggers.
     */
    void reset() {
        loggerMap.clear();
    }

}
