/*
 * Routes log records to log4j 1.x. On class load it merges a default and an app properties file,
 * hands them to CustomDOMConfigurator to configure log4j from an XML class-path resource, and maps
 * each severity ordinal to a log4j level. Each instance wraps one log4j logger, and log() builds
 * an event from the thread, time and location the caller supplies and passes it straight to the
 * appenders.
 */
package com.miroro.platform.logmonimpl.log4j;

import com.miroro.platform.logmonimpl.LogConstants;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.ILoggerBridge;
import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class Log4JAdapter implements ILoggerBridge {
	static Logger catchAllLogger = Logger.getLogger(Log4JAdapter.class);
	private final Logger logger;
	static Level [] levels = new Level[LogConstants.LogMonSeverityAndLevel.values().length];
	
	private static final String FQCN = Category.class.getName();
	private static final String appLog4jConfiguration = "META-INF/app-log4j.xml";
	private static final String defaultPropertyFile = "default-log4j.properties";
	private static final String appPropertyFile = "app-logging.properties";
	
	static{
		Properties p = new Properties();
		loadPropertyFile(p, defaultPropertyFile); //base/default logging properties
		// Loaded after the defaults into the same Properties, so a key present in both files takes
		// the app file's value.
		loadPropertyFile(p, appPropertyFile); //app specific logging properties
		
		URL appLog4j = getLog4jConfigurationFile(appLog4jConfiguration);
		if (appLog4j != null) {
			try {
				// A parse failure is reported through InternalLogger and does not stop the class
				// from loading.
				new CustomDOMConfigurator(p).doConfigure(appLog4j,
						LogManager.getLoggerRepository());

			} catch (Exception x) {
				InternalLogger.error(InternalLogger.LOG4J_BRIDGE,
						"Error while parsing configuration resource {0}",
						appLog4j.toExternalForm(), x); 
			}
		}
		for (LogConstants.LogMonSeverityAndLevel lvl: LogConstants.LogMonSeverityAndLevel.values()){
			// Level.toLevel falls back to DEBUG when the configured name is not a log4j level.
			levels[lvl.ordinal()] = Level.toLevel(lvl.getLog4jLevel());
		}
	}

	public Log4JAdapter(Class<?> clazz) {
		logger = Logger.getLogger(clazz);

	}

	public Log4JAdapter(String clname) {
		logger = Logger.getLogger(clname);

	}

	public void info(String message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(String message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(String message, Throwable t) {
		logger.error(message, t);
	}

	@Override
	public void log(int level, String message, Throwable t, 
			String tname, long ts, String clz, String mtd, String line)
	{
		// An index at or past the table end falls back to entry 0; with a five-entry table, level
		// 7 uses levels[0].
		if (level >= levels.length) {
			level = 0;
		}
		Level log4jLevel = levels[level];
		// callAppenders below applies no level check of its own, so this is the only filter.
		if (!logger.isEnabledFor(log4jLevel)) {
			return;
		}
		// The caller's timestamp, thread name and location reach the appenders as given; clz
		// serves as both file and class name, and NDC and properties stay null.
		logger.callAppenders(new LoggingEvent(
				FQCN,
				logger,
				ts,
				log4jLevel,
				message,
				tname, 
				t == null ? null : new ThrowableInformation(t, logger), 
				null, 
				new LocationInfo(clz,clz,mtd,line), 
				null));
	}

	private static URL getLog4jConfigurationFile(String log4jConfigurationFile) {
		return Log4JAdapter.class.getClassLoader().getResource(
				log4jConfigurationFile);
	}
	
	/**
	 * Tries the system class loader, then a lookup relative to this class's package, then a
	 * working-directory path. Only if all three miss and an environment type is set does it try
	 * the environment config root plus the name in the same three ways. The first stream found is
	 * loaded into p; if none is found, p is returned unchanged.
	 */
	private static Properties loadPropertyFile(Properties p, String fileName){
		String altFileName = null;
		
		String environment = GlobalLogMonContext.INSTANCE.getEnvType();
		if(environment!=null && environment.trim().length() > 0){
			altFileName = GlobalLogMonContext.INSTANCE.getEnvironmentConfigRoot()+fileName;
		}
		
		InputStream inStream = null;
		try {
			inStream = ClassLoader.getSystemResourceAsStream(fileName);
			if(inStream==null){
				inStream = Log4JAdapter.class.getResourceAsStream(fileName);
			}
			try{
				if(inStream==null){
					inStream = new FileInputStream(fileName);	
				}
			}catch(Exception x){
				//Ignore
			}
			if(altFileName!=null){
				if(inStream==null){
					inStream = ClassLoader.getSystemResourceAsStream(altFileName);
				}
				if(inStream==null){
					inStream = Log4JAdapter.class.getResourceAsStream("/"+altFileName);
				}
				try{
					if(inStream==null){
						inStream = new FileInputStream(altFileName);
					}
				}catch(Exception x){
					//Ignore
				}
			}
			
			if (inStream != null){
				p.load(inStream); 
			}
			
		} catch (Exception x) {
			x.printStackTrace();
			//ignore
		}finally{
			if(inStream!=null){
				try {
					inStream.close();
				} catch (IOException e) {
					//ignore
				}
			}
		}
		return p;
	}
}
