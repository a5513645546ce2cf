/*
 * Keeps one process-wide logging context: the identity of the running app (environment, data
 * center, host, app name and version), a bitmask of runtime feature flags, and throttling,
 * bandwidth and sampling settings. Initialization either tries the discovery strategies in order
 * (triggerInitialization) or runs directly (finishInitialization), and it finishes only once all
 * five identity fields are known. Until then, flag changes collect in pendingRuntimeFlags, which
 * are copied into runtimeFlags at go-live. Settings are read through a PropertyAccessor backed by
 * a local properties file, which is replaced by an SCM-backed ConfigurationAccessor when CCM is on
 * and a "logmon" configuration exists. Each doPeriodicHouseKeeping call reapplies changed
 * properties, per-instance throttling levels and the bandwidth quota to the live flags.
 */
package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logmonimpl.LogConstants;
import com.miroro.platform.logmonimpl.LoggingSystemMessages;
import com.miroro.platform.logmonimpl.context.initalizer.listener.LogMonDynamicServlet;
import com.miroro.platform.logmonimpl.context.initalizer.strategies.ContextInitializerStrategyEnum;
import com.miroro.platform.logmonimpl.slf4j.LogmonLoggerFactory;
import com.miroro.platform.logmonimpl.util.MurmurHash3_32;
import com.miroro.platform.logmonimpl.util.ShowParam;
import com.miroro.platform.logmonimpl.util.TenantsConfigParse;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.SCMFactory;
import com.miroro.platform.scm.client.api.SCM;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeListenerAdapter;
import com.miroro.platform.scm.client.listener.ChangeLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

/**
 * Single-constant enum used as the process singleton; every caller works with INSTANCE and its
 * shared mutable state.
 */
public enum GlobalLogMonContext {
	INSTANCE;

	// SCM/CCM changes
	private SCM scmInstance = null;

	/**
	 * finishInitialization will not complete while environment, dataCenter, hostName, appName or
	 * appVersion still equals "unknown"; the setters below replace these defaults.
	 */
	@ShowParam
	private String appName = "unknown";
	@ShowParam
	private String domain = "unknown";
	@ShowParam
	private String tenant = "unknown";
	@ShowParam
	private String envType = "unknown";
	@ShowParam
	private String environment = "unknown";
	@ShowParam
	private String appVersion = "unknown";

	@ShowParam
	private String dataCenter = "unknown";
	@ShowParam
	private String hostName = "unknown";
	@ShowParam
	private String ciid = null;
	
	@ShowParam
	private String fullyQualifiedHostName;
	/**
	 * Set only by setEnvType, and true only when the upper-cased, normalized envType is exactly
	 * "PROD".
	 */
	@ShowParam
	private boolean isProductionEnvType;
	@ShowParam
	private ContextInitializerStrategyEnum initializedBy = null;  

	private boolean isSyncErrorEnabled = false;
	
	/**
	 * Static, filled by findLogmonJarPath and shared by the whole class rather than held per
	 * instance.
	 */
	@ShowParam
	private static String logmonJarLocationVersion = "unknown";
	@ShowParam
	private static String logmonVersion = "unknown";
	
	@ShowParam
	private boolean useNewKafkaApi = false;
	
	@ShowParam
	private boolean debugServletOn = false;
	
	@ShowParam
	private boolean localFileWritingOff = false;
	
	@ShowParam
	private boolean kafkaTransportOn = true;

	private static final int DEFAULT_THROTTLING_FLAGS = 0xE00;
	private static final int DEFAULT_AND_UPDATABLE_RUNTIME_FLAGS = 0xF00D;
	/**
	 * After initialization updateProperties reads only these bits from configuration: 0x1, 0x2,
	 * 0x4, 0x8, 0x20, 0x40, 0x100 and the four Kafka topic bits 0x1000 to 0x8000.
	 */
	private static final int UPDATABLE_FLAGS = 0xF16F;

	/**
	 * The same as UPDATABLE_FLAGS plus 0x10 (third-party info), so that flag is read from
	 * configuration only before initialization. The throttling bits 0x200, 0x400 and 0x800 are in
	 * neither mask, so only refreshThrottlingConfig and the failure paths change them.
	 */
	private static final int PREINIT_UPDATABLE_FLAGS = 0xF17F;

	/**
	 * Pending defaults: streaming 0x1, heartbeat 0x4, info 0x8, the unmapped bit 0x80, the three
	 * throttling-disabled bits 0x200/0x400/0x800, and all four Kafka topic bits.
	 */
	private static final int INITIAL_RUNTIME_FLAGS = 0xFE8D;

	/**
	 * The live flags that every is*Enabled getter reads. They stay 0 until finishInitialization
	 * copies the pending set into them.
	 */
	private volatile int runtimeFlags = 0;
	/**
	 * The staging set used before initialization. resetFlag with pending behaviour,
	 * updateProperties(true) and the strategy error paths edit it.
	 */
	private volatile int pendingRuntimeFlags = INITIAL_RUNTIME_FLAGS;

	public boolean isInitializeInProgress() {
		return initializeInProgress;
	}

	private volatile boolean initialized = false;
	
	private volatile boolean initializeInProgress = false;
	
	/**
	 * A coarse clock, refreshed at initialization and on each housekeeping pass, and returned by
	 * getLogMonCurrentTimeMillis so callers can avoid calling System.currentTimeMillis themselves.
	 */
	private volatile long logMonTimeTracker;

	private String logMessageVersion = null;
	private String instanceName = "0";
	private int maxLoglineLength = 0;

	private boolean isLogBufferingEnabled;
	private boolean isSilentTxStartEnabled = true;
	
	@ShowParam
	private boolean isCCMenabled = true; // by default, CCM is enabled
	private Class<ILoggerBridge> log4jLoggerAdapterClass;
	/**
	 * Limits the "initialization pending" error to three reports. Each identity setter resets
	 * currentBlameCount to 0, which allows three more reports.
	 */
	private static int MAX_BLAME_COUNT = 3;
	private int currentBlameCount = 0;
	@ShowParam
	private String logFilename = "/log/logmon/lm.log";
	@ShowParam
	private long maxLogFilesize = 256 * 1024 * 1024;		// 256mb
	private int logmonId = 0;

	private String[] tenantPrefixes = new String[0];
	// bandwidth quota = 10MB per minute by default
	@ShowParam
    private long perMinuteBandwidthQuota = 10 * 1024 * 1024;
	
	@ShowParam
	private long samplingRate = 1024 * 4096; // rate 1024 by default, stored shifted left by 12 bits
	
	private static Object throttlingConfig = null;
	private static Object servletContext = null;
	/**
	 * Matches any character that is not a digit, word character, dot or hyphen. normalize replaces
	 * each match with '_', so "my app/v1" becomes "my_app_v1".
	 */
	private static final Pattern validNamePattern = Pattern.compile("[^\\d\\w.-]");

	private PropertyAccessor propertyAccessor;
	/**
	 * Maps each flag bit to its property name. The three "throttling ... disabled" names mean that
	 * a set bit turns throttling off for that category. Bits without an entry, such as 0x80, are
	 * never read from configuration or reported.
	 */
	private static final Map<Integer, String> flagsMappings = new HashMap<Integer, String>();
	
	/** Listeners internal */
	private HashSet<LogMonContextListener> listeners = new HashSet<LogMonContextListener>();

	/**
	 * Listeners are told once, at the end of a successful finishInitialization. Because they are
	 * kept in a HashSet, adding an equal listener a second time has no effect.
	 */
	public void register(LogMonContextListener listener)
	{
		this.listeners.add(listener);
	}

	static {
		flagsMappings.put(0x1, "com.miroro.platform.logstreaming.enabled");
		flagsMappings.put(0x2, "com.miroro.platform.console.logging.enabled");
		flagsMappings.put(0x10, "com.miroro.platform.logging.3p.info.enabled");
		flagsMappings.put(0x8, "com.miroro.platform.logging.info.enabled");
		flagsMappings.put(0x20, "com.miroro.platform.log4j.bridge.enabled");
		flagsMappings.put(0x4, "com.miroro.platform.logging.hb.enabled");
		flagsMappings.put(0x100, "com.miroro.platform.logging.fullstacktrace.enabled");
		flagsMappings.put(0x40, "com.miroro.platform.exception.hb.enabled");
		flagsMappings.put(0x2000, "com.miroro.platform.logging.kafka.topic.hb.enabled");
		flagsMappings.put(0x8000, "com.miroro.platform.logging.kafka.topic.rawlog.enabled");
		flagsMappings.put(0x4000, "com.miroro.platform.logging.kafka.topic.error.enabled");
		flagsMappings.put(0x1000, "com.miroro.platform.logging.kafka.topic.metric.enabled");
		
		// For these three bits a set bit means throttling is off. isHBThrottlingEnabled and its
		// siblings test that the bit is clear.
		flagsMappings.put(0x400, "com.miroro.platform.logging.throttling.hb.disabled");
		flagsMappings.put(0x200, "com.miroro.platform.logging.throttling.tn.disabled");
		flagsMappings.put(0x800, "com.miroro.platform.logging.throttling.others.disabled");
	}

	
	/**
	 * Starts with the file-based accessor. getCCMConfigurationProperties may later replace it with
	 * a ConfigurationAccessor.
	 */
	GlobalLogMonContext() {
		propertyAccessor = new PropertyAccessor();
	}


	public void triggerInitialization() {
		triggerInitialization(true);
	}
	
	/**
	 * Clears the in-progress marker only before initialization has completed, so that a later
	 * trigger can start another pass.
	 */
	void resetInitializeInProgress(){
		if(! initialized ) { // re-set this variable so that subsequent initialization pass might be triggered
			initializeInProgress = false;
		}
	}
	      
	
	/**
	 * Main entry point to trigger context initialization.
	 * 
	 * If tryAutomatic is set to true then first try automatic context
	 * discovery. If automatic discovery fails then finish initialization with
	 * pendingProperties.
	 * 
	 * @param tryAutomatic whether to try the automatic context discovery first
	 */
	public synchronized void triggerInitialization(boolean tryAutomatic) {
		// finishInitialization sets initializeInProgress. Setters called during that pass reach
		// this method again through resetFlag on the same thread, and this check keeps them from
		// starting a nested pass.
		if (!initialized && !initializeInProgress) {
			if (tryAutomatic) {
				try {
					// on an ordered list attempt sequentially
					for (ContextInitializerStrategyEnum initStrategy: ContextInitializerStrategyEnum.values()) {
						if ( initStrategy.getStrategy().initializeContext( this ) == true ) {
							setInitializedBy( initStrategy );
							break;
						}
					}
				} catch (Exception ex) {
					// An exception from any strategy ends the loop and clears the streaming and
					// console bits in both the pending and the live flags.
					InternalLogger.error(InternalLogger.PRE_INIT_ERROR, ex);
					// problems - disable Logging and Console log
					pendingRuntimeFlags &= ~(0x1 | 0x2);
					runtimeFlags &= ~(0x1 | 0x2);
				}
			}

			// Turns streaming off and console on in the pending set, so the default 0xFE8D becomes
			// 0xFE8E.
			if (initializedBy == ContextInitializerStrategyEnum.ECLIPSE) { // enable console
				int temp = pendingRuntimeFlags & ~0x1;
				pendingRuntimeFlags = temp | 0x2;
				runtimeFlags &= ~0x1;
			}

			// Runs even when no strategy succeeded. It returns early, leaving initialization
			// incomplete, while any identity field is still unknown.
			finishInitialization();
		}
	}

	/**
	 * Loads the log4j adapter reflectively. If loading fails for any reason the field ends up
	 * null, so getLog4JAdapterClass then returns null.
	 */
	private void createLog4jBridgeAdapter() {
		Class<ILoggerBridge> loggerBridgeClass = null;

		try {
			@SuppressWarnings("unchecked")
			Class<ILoggerBridge> c = (Class<ILoggerBridge>) Class.forName("com.miroro.platform.logmonimpl.log4j.Log4JAdapter");
			loggerBridgeClass = c;
		} catch (Throwable e) {
		}

		log4jLoggerAdapterClass = loggerBridgeClass;
	}
	
	public synchronized void finishInitialization() {
		// Makes this method run at most once to completion. The finally block clears
		// initializeInProgress, so an early return because of unknown identity allows a retry.
		if (initialized || initializeInProgress){
			return;
		} else {
			initializeInProgress = true;
		}
			
		LogMonStaticFactory.initialize();

		try {
			// On an SLF4J binding problem the context is marked initialized with streaming off.
			// Because initialized is still false at that moment, resetFlag only clears the pending
			// bit, and its nested trigger returns at once; runtimeFlags is not copied from the
			// pending set on this path.
			if (!LogmonLoggerFactory.slf4jBindingValidation()) {
				InternalLogger.error(InternalLogger.INIT_TRACE, "Platform logging client is disabled because of slf4j binding problem. For detail see https://wiki.example/display/LOGGING/Multiple+SLF4J+bindings");
				setLogStreamingEnabled(false);
				initialized = true;
				
				return;
			}
	
			Set<String> unknownProps = new HashSet<String>();
	
			if("unknown".equals(environment))
				unknownProps.add("Environment");
			if("unknown".equals(dataCenter))
				unknownProps.add("DataCenter");
			if("unknown".equals(hostName))
				unknownProps.add(", HostName");
			if("unknown".equals(appName))
				unknownProps.add(", AppName");
			if("unknown".equals(appVersion))
				unknownProps.add(", AppVersion");
	
			// Returns without setting initialized, so the pass can be repeated after more identity
			// setters run. The error is reported only while currentBlameCount is below
			// MAX_BLAME_COUNT.
			if (unknownProps.size() > 0) {
				if (currentBlameCount < MAX_BLAME_COUNT) {
					currentBlameCount++;
	
					InternalLogger.error(LoggingSystemMessages.INIT_PENDING, unknownProps.toString());
				}
	
				return;
			}
	
			InternalLogger.info(LoggingSystemMessages.INIT_PARAMS, environment, dataCenter, hostName, appName, appVersion);

            // An unrecognized envType only produces a log message; initialization goes on with the
            // value as given.
            if (!LogConstants.VALID_ENV_PROFILES.contains(envType)) {
                InternalLogger.info(InternalLogger.ENV_PROFILE_WARNING,
                        String.format("The provided envProfile '%s' is not recognized.  Please use one of the following supported values: %s. "
                                + "For this run, envProfile '%s' is used but some product features may not be available.",
                                envType, LogConstants.VALID_ENV_PROFILES, envType));
            }
			
            createLog4jBridgeAdapter();
            logMonTimeTracker = System.currentTimeMillis();

            // Configuration initialization
            propertyAccessor.validate();
            // The SCM instance must exist before the next two calls, which both use scmInstance.
            // If initializeSCMInstance fails it switches isCCMenabled off, and the later steps
            // then skip their SCM work.
            if (isCCMenabled) {
                initializeSCMInstance();
                getCCMConfigurationProperties();

                getThrottlingProperties();
            }
            InternalLogger.info(InternalLogger.INIT_TRACE, "Using propertyAccessor {0}", propertyAccessor); 

            // Apply the configured properties to the pending flags before going live
            updateProperties(true);

            // Joins the identity with '|', for example "prod|dc1|host1|app|1.0|0", and hashes it
            // into logmonId. That value picks the instance's throttling bucket and is what
            // isMyLogmonId compares against.
            String logmonIdString = environment + '|' + dataCenter + '|' + hostName + '|' +
                    appName + '|' + appVersion + '|' + instanceName;

            logmonId = new MurmurHash3_32().hash(logmonIdString);
            
        	// Cached here for getTenantPrefixes, which parses fresh prefixes on every call before
        	// initialization.
        	tenantPrefixes = new TenantsConfigParse().getTenantPrefixes();
            
            // Listeners run before initialized is set, so isInitialized() is still false inside
            // their callbacks.
            for ( LogMonContextListener l: listeners) {
				l.finishInitialization();
			}
            
            // From this point resetFlag writes runtimeFlags directly. The copy that follows
            // replaces runtimeFlags as a whole, including any bits written to it directly earlier
            // in this pass.
            initialized = true;
            
            // go live
            runtimeFlags = pendingRuntimeFlags;    
            
		} finally {
			// Runs on every exit, including the early returns, so the throttling and sampling
			// summary is logged even when initialization is still pending.
			logThrottlingSamplingConfiguration();
			initializeInProgress = false;
		}
	}

	/**
	 * Fetches the "throttling" configuration for the service "platform-logging-client" with
	 * provider lookup order. It is stored in the static throttlingConfig, which
	 * getThrottlingLevel, updateBandwidthQuota and updateSamplingRate read.
	 */
	private void getThrottlingProperties() {
		boolean isSCMAvailable = true;
		try {
			if(isCCMenabled ) {
				Context ctx = scmInstance.getNewContext();
				ctx.setService("platform-logging-client");
				throttlingConfig = scmInstance.getConfiguration(ctx, "throttling", LookupOrder.PROVIDER);
				if ( throttlingConfig == null) {
					InternalLogger.error(InternalLogger.THROTTLING_NO_CONFIG, "Throttling CCM configuration {0} undefined for the app. Only heartbeats will be logged", "throttling");
					isSCMAvailable = false;
				}
			}
	
			refreshThrottlingConfig();
		} catch (NoClassDefFoundError cfx) {
			InternalLogger.error(InternalLogger.CCM_NO_RUNTIME, cfx);
			// can't find the CCM runtime; go with the property file defaults
		} catch (Throwable xinit) {
			InternalLogger.error(InternalLogger.CCM_EXEC_ERROR, "Init error. Only heartbeats will be logged", xinit);
			isSCMAvailable = false;
		} finally {
			// When that configuration is missing or fetching it failed with anything other than
			// NoClassDefFoundError, the TN and others throttling-disabled bits are cleared, which
			// turns those throttles on. The heartbeat bit is left as it is.
			if ( ! isSCMAvailable) {
				// disable TN-error and others throttling flags
				pendingRuntimeFlags &= ~(0x200 | 0x800);
				runtimeFlags &= ~(0x200 | 0x800);
			}
		}
	}

	/**
	 * Returns null when no throttling configuration was loaded. A missing key yields 0.
	 */
	private Integer getThrottlingLevel(String name) {
		Configuration conf = (Configuration) throttlingConfig;
		if ( conf == null) {
			return null;
		}
		return conf.getInteger(name, 0);
	}
	
	/**
	 * Each instance falls in bucket |logmonId| % 100, from 0 to 99, and a category's disabled bit
	 * is set when the bucket is at or above that category's level. With level 30, bucket 57
	 * disables throttling and bucket 12 enables it; level 0 disables it for every instance.
	 * Math.abs(Integer.MIN_VALUE) stays negative, which gives bucket -48.
	 */
	public void refreshThrottlingConfig() {
		Integer hblevel = getThrottlingLevel("level.HB");
		Integer tnlevel = getThrottlingLevel("level.TN-ERROR");
		Integer otherlevel = getThrottlingLevel("level.OTHER");
		// resetFlag without pending behaviour writes runtimeFlags and returns true only on an
		// actual change, so a message is printed only when the bit flips.
		if (hblevel != null && resetFlag(0x400,  Math.abs(logmonId) % 100 >=  hblevel, false)) {
			printThrottlingFlagStatusChangeToSystemOut(0x400);
		}
		if (tnlevel != null && resetFlag(0x200,  Math.abs(logmonId) % 100 >=  tnlevel, false)) {
			printThrottlingFlagStatusChangeToSystemOut(0x200);
		}
		if (otherlevel != null && resetFlag(0x800,  Math.abs(logmonId) % 100 >=  otherlevel, false)) {
			printThrottlingFlagStatusChangeToSystemOut(0x800);
		}
	}
	
	  
    /**
     * A failure here turns CCM off for the rest of the process. Configuration then stays
     * file-based and the throttling configuration stays null.
     */
    private synchronized void initializeSCMInstance() {

		try {
			this.scmInstance = SCMFactory.getSCM();
		} catch (Throwable t) {
			InternalLogger.error(LoggingSystemMessages.SCM_INIT_FAILED, t);
			isCCMenabled = false;
		}
	}

	/**
	 * When a "logmon" configuration exists it replaces the accessor, and every later property
	 * read, including those in housekeeping, goes to SCM. Otherwise the file-based accessor stays
	 * in place.
	 */
	public void getCCMConfigurationProperties(){
		Configuration config;
		try {
			if(!isCCMenabled){
				return;
			}

			config = scmInstance.getConfiguration("logmon");
			if (config != null) {
				propertyAccessor = new ConfigurationAccessor(config);
			} else {
				InternalLogger.error(InternalLogger.CCM_NO_CONFIG, "LogMon will use wmconfig");
			}

		} catch (NoClassDefFoundError cfx1) {
			InternalLogger.error(InternalLogger.CCM_NO_RUNTIME, "LogMon will use wmconfig", cfx1);
		} catch (Throwable x) {
			InternalLogger.error(InternalLogger.CCM_EXEC_ERROR, "LogMon will use wmconfig", x);
		}
	}
	
	/**
	 * Logs only the mapped bits inside bits whose value differs between flags and prevFlags.
	 */
	private static void displayFlags(int flags, int prevFlags, int bits) {
		visitFlags(flags, prevFlags, bits, option -> {
			InternalLogger.info(InternalLogger.FLAG_TRACE, "option {0}", option );
		});
	}

	/**
	 * Walks all 32 bit positions; shifting 0x80000000 left gives 0, which ends the loop. Each
	 * reported bit is passed to the visitor as "name=true" or "name=false".
	 */
	private static void visitFlags(int flags, int prevFlags, int bits, Consumer<String> visitor) {
		for (int bit = 0x1; bit != 0; bit <<= 1) {
			String pname = flagsMappings.get(bit);
			if (pname != null && (bit & bits) != 0 && ((flags ^ prevFlags) & bit) != 0) {
				visitor.accept( pname+'='+((flags&bit) != 0) );
			}
		}
	}

	/**
	 * The first pass compares against 0 and reports every set mapped bit as true. The second
	 * compares against -1 (all ones) and reports every clear one as false, so together they report
	 * each mapped bit once.
	 */
	public void visitFlags ( Consumer<String> visitor ) {
		visitFlags(runtimeFlags, 0, -1, visitor);
		visitFlags(runtimeFlags, -1, -1, visitor);
	}

	// We have to accept potential concurrency safety issue here: 
	// If it happens that propertyAccessor.isModified() is invoked twice in different threads
	// but isModified() method is non-reenterable therefore one invocation will return "true" and the other "false"
	// Then the "first" invocation will update the property one way but the "second" will update the other way!
	private int checkFlag(int flags, int bit)
	{
		// The current bit value is the default, so an absent property keeps the bit as it is.
		// Every bit in the two updatable masks has a mapping, so the unmapped branch runs only if
		// a mask gains an unmapped bit.
		String pname = flagsMappings.get(bit);
		boolean wasSet = (flags & bit) != 0;
		
		if ( pname == null) {
			// currently not defined and set
			InternalLogger.info(InternalLogger.CONFIGURATION_UPDATE, String.format(
				"Property name for bit 0x%X is not defined in GlobalLogMonContext.flagsMapping. This is a coding error, please fix the code.",
					bit));
			return wasSet ? bit : 0;
		}
		
		boolean isSet = propertyAccessor.getBoolean(pname, wasSet);

		if(isSet != wasSet){ // will be executed only when state changes
			InternalLogger.info(InternalLogger.CONFIGURATION_UPDATE, String.format("Property %s changed from %b to %b.", pname, wasSet, isSet));
		}

		return isSet ? bit : 0;
	}

	/**
	 * Does nothing unless the accessor reports a change. The file accessor reports one whenever
	 * the file exists, and the SCM accessor once per change notification. Configuration reads
	 * happen outside the lock; only the merge into the flag field is synchronized.
	 */
	void updateProperties(boolean preInit) {
		if ( !propertyAccessor.isModified() )
			return;
		
		int newSets = 0;
		int updatable_flags = preInit ? PREINIT_UPDATABLE_FLAGS : UPDATABLE_FLAGS;
		// Use pending flags' status as base line to compare with latest config
		int currentFlags = preInit ? pendingRuntimeFlags : runtimeFlags;

		for (int bit = 0x1; bit != 0; bit <<= 1) {
			if ((bit & updatable_flags) != 0) {
				newSets |= checkFlag(currentFlags, bit);
			}
		}

		// newSets holds the updatable flags as read from the configuration
		int newFlags = 0;
		// Keeps the bits outside the updatable mask and replaces the rest. With runtimeFlags
		// 0xFE8D and config turning only console on: newSets = 0xF00D | 0x2 = 0xF00F, kept bits =
		// 0xFE8D & ~0xF16F = 0x0E80, result 0xFE8F.
		synchronized (this) {
			if ( preInit ) {
				int temp = pendingRuntimeFlags & ~updatable_flags;
				pendingRuntimeFlags = temp | newSets;
				newFlags = pendingRuntimeFlags;
			} else {
				int temp = runtimeFlags & ~updatable_flags;
				runtimeFlags = temp | newSets;
				newFlags = runtimeFlags;
			}
		}

		// outside sync block
		displayFlags(newFlags, currentFlags, updatable_flags);

		// The debug specification is parsed again on every applied update. A parse error is only
		// logged, leaving whatever DebugLoggingMap held before.
		String debugSpec = propertyAccessor.getString("com.miroro.platform.logging.debug", null);

		if (debugSpec != null) {
			try {
				DebugLoggingMap.getInstance().parseDebugSpec(debugSpec);
			} catch (ParseException e) {
				InternalLogger.error(InternalLogger.DEBUG_SPEC_INVALID, "Setting debugSpec \"{0}\"", debugSpec, e); 
			}
		}

		// internal logger throttling intervals and internal logging destination

		for (String k : propertyAccessor.getKeys()) {
			// A key like "com.miroro.platform.logging.internal.code.TIMER_THREAD.throttle" =
			// "60000" sets TIMER_THREAD's throttling interval to 60000. A second segment other
			// than "throttle" does nothing, and any malformed key, unknown code name or
			// non-numeric value is silently skipped.
			if (k.startsWith("com.miroro.platform.logging.internal.code")) {
				try {
					String[] codeSpec = k.substring("com.miroro.platform.logging.internal.code".length() + 1).split("\\.");
					
					String codeSpecValue = propertyAccessor.getString(k, null);
					switch ( codeSpec[1]) {

					case "throttle":
						InternalLogger.valueOf(codeSpec[0]).setThrottlingInterval( Long.parseLong(codeSpecValue));
						break;
				}
				} catch (Exception x) {
					// ignore configuration error
				}
			} else if (k.equals("com.miroro.platform.logging.internal")) { 
				String internalLogging = propertyAccessor.getString("com.miroro.platform.logging.internal", null);
				if (internalLogging != null) {
					setInternalLoggingDestination( internalLogging);
				}
			}
		}

		// fixed config that is only read before initialization
		if ( preInit ) {
			String logFileLocation = propertyAccessor.getString("com.miroro.platform.logging.logfile.path", null);
			if ( logFileLocation != null && !logFileLocation.isEmpty()) {
				InternalLogger.info( LoggingSystemMessages.LOG_FILENAME, logFileLocation);
				setLogFileName( logFileLocation);
			} else {
				InternalLogger.info( LoggingSystemMessages.LOG_FILENAME_NOT_SPECIFIED, getLogFileName());
			}
	
			final String oneOpsFolderLocation = propertyAccessor.getString("com.miroro.platform.logging.oneops.folder", "/log/logmon");
			OneOpsAvatar.setOneOpsFilename(oneOpsFolderLocation, appName);
			
			final String oneOpsEnabled = propertyAccessor.getString("com.miroro.platform.logging.oneops.channel.enabled", "AUTO");
	   		OneOpsAvatar.setOneOpsChannelEnabled(oneOpsEnabled);

			final boolean kafkaOn = propertyAccessor.getBoolean("com.miroro.platform.logging.kafka.enabled", kafkaTransportOn);
			
			setKafkaTransportOn(kafkaOn);
		}
		// Both run on every applied update. Each prefers the SCM throttling configuration and
		// falls back to the local file only when it is loaded.
		updateBandwidthQuota();
		updateSamplingRate();
		// Only for web-app initialization: the debug-servlet switch is reread, with its current
		// value as the default, and the servlet is toggled to match.
		if(getInitializedBy() != null && ( getInitializedBy() == ContextInitializerStrategyEnum.WAR_WEB_APP )){
			
		final boolean debugServletOn = propertyAccessor.getBoolean("com.miroro.platform.logging.debugServlet.enabled", this.debugServletOn);
			
			setDebugServletOn(debugServletOn);
			LogMonDynamicServlet.toggleDebugServlet();
		}
   	}

	/**
	 * Uses the SCM throttling configuration first, with the current quota as the default so a
	 * missing key keeps it. Only when that configuration is absent does it use a loaded local
	 * properties file. Negative values are rejected, zero is accepted, and a change is logged only
	 * after initialization.
	 */
	void updateBandwidthQuota(){
		String bandwidthQuotaString = null;
		Configuration conf = (Configuration) throttlingConfig;
		if(conf != null){
			bandwidthQuotaString = conf.getString("com.miroro.platform.logging.bandwidthquota", Long.toString(perMinuteBandwidthQuota));
		}
		if ( null == bandwidthQuotaString &&
			 propertyAccessor.isLocalPropertiesFromFileAvailable() ) {
			bandwidthQuotaString = propertyAccessor.getString("com.miroro.platform.logging.bandwidthquota", Long.toString(perMinuteBandwidthQuota));
		}
		if (bandwidthQuotaString != null) {
			try {
				long newBandwidth = Long.parseLong(bandwidthQuotaString.trim());
				if (newBandwidth < 0){
					InternalLogger.error(InternalLogger.THROTTLING_PARAM_INVALID, "Invalid param {0}, keeping throttling at {1}", bandwidthQuotaString, perMinuteBandwidthQuota);
				}
				else if (perMinuteBandwidthQuota != newBandwidth) {
					if ( !initializeInProgress) {
						InternalLogger.info(InternalLogger.THROTTLING_FLAG_TRACE, "Updating throttling from {0} to {1}", perMinuteBandwidthQuota, newBandwidth);
					}
					perMinuteBandwidthQuota = newBandwidth;
				}
			} catch (NumberFormatException e) {
				InternalLogger.error(InternalLogger.THROTTLING_PARAM_INVALID, "Invalid param {0}, keeping throttling at {1}", bandwidthQuotaString, perMinuteBandwidthQuota, e);
			}
		}
	}

	/**
	 * Works in unshifted units: currentRate is samplingRate >> 12, so the default stored value
	 * 4194304 gives 1024. The sources are consulted in the same order as for the bandwidth quota.
	 */
	void updateSamplingRate(){
		String samplingRateString = null;
		long currentRate = samplingRate >> 12;
		Configuration conf = (Configuration) throttlingConfig;
		if(conf != null){
			samplingRateString = conf.getString("com.miroro.platform.logging.samplingrate", Long.toString(currentRate));
		}
		if ( null == samplingRateString &&
			 propertyAccessor.isLocalPropertiesFromFileAvailable() ) {
			samplingRateString = propertyAccessor.getString("com.miroro.platform.logging.samplingrate", Long.toString(currentRate));
		}
		if (samplingRateString != null) {
			try {
				long newSamplingRate = Long.parseLong(samplingRateString.trim());
				setSamplingRate(currentRate, newSamplingRate);
			} catch (NumberFormatException e) {
				InternalLogger.error(InternalLogger.SAMPLING_PARAM_INVALID, "Invalid param {0}, keeping sampling at {1}", samplingRateString, currentRate, e);
			}
		}
	}

	/**
	 * Below the lower bound the stored value resets to 1024 * 4 (rate 1); above the upper bound it
	 * resets to 1024 * 4096 (rate 1024). An in-range change is stored shifted, so a rate of 256 is
	 * stored as 1048576.
	 */
	private void setSamplingRate(long currentRate, long newSamplingRate) {
		if (newSamplingRate < LogConstants.SAMPLING_RATE_LOWER_BOUND){
			InternalLogger.error(InternalLogger.SAMPLING_PARAM_INVALID, "Sampling param {0} below lower bound {1}", newSamplingRate, LogConstants.SAMPLING_RATE_LOWER_BOUND);
			samplingRate = 1024 * 4;
		}
		else if (newSamplingRate > LogConstants.SAMPLING_RATE_UPPER_BOUND) { 
			InternalLogger.error(InternalLogger.SAMPLING_PARAM_INVALID, "Sampling param {0} exceeds upper bound {1}", newSamplingRate, LogConstants.SAMPLING_RATE_UPPER_BOUND);
			samplingRate = 1024 * 4096;
		} else if (currentRate != newSamplingRate) {
			if ( ! initializeInProgress) {
				InternalLogger.info(InternalLogger.SAMPLING_FLAG_TRACE, "Updating sampling from {0} to {1} ", currentRate, newSamplingRate);
			}
			samplingRate = newSamplingRate << 12;
		}
	}

	public final int getLogmonId() {
		return logmonId;
	}

	/**
	 * Compares the id as an unsigned 32-bit value, so a logmonId of -1 matches cid 4294967295.
	 */
	public final boolean isMyLogmonId(long cid) {
		return (logmonId & 0xFFFFFFFFL) == cid;
	}

	public long getMaxLogFilesize() {
		return maxLogFilesize;
	}

	@Deprecated
	public void setMaxLogFilesize(long usgmMaxLogFilesize) {
		maxLogFilesize = usgmMaxLogFilesize;
	}
	
	public int getMaxLoglineLength() {
		return maxLoglineLength;
	}

	@Deprecated
	public void setMaxLoglineLength(int maxLoglineLength) {
		this.maxLoglineLength = maxLoglineLength;
	}	

	/**
	 * Always returns something; if not recognized "unknown" id returned.
	 */
	public String getAppId() {
		return appName;
	}

	/**
	 * Null is ignored. The value is trimmed and normalized, and the log file name is derived from
	 * it with dots replaced, so "my.app" gives "/log/logmon/my_app.log".
	 */
	@Deprecated
	public void setAppId(String v) {
		if (v == null)
			return;
		currentBlameCount = 0;
		appName = normalize( trimOrNull(v) );
		logFilename = "/log/logmon/" + appName.replace(".", "_") + ".log";
	}

	/** 
	 * Sets the app id only while it is still unknown.
	 */
	@Deprecated
	public void setAppIdIfNotSet( String v ) {
		if ( "unknown".equals( appName)) {
			setAppId(v);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	@Deprecated
	public void setInitialized(boolean flag) {
		initialized=flag;
	}

	/**
	 * True only when both the streaming bit and the heartbeat bit are set.
	 */
	public boolean isHeartbeatLoggingEnabled() {
		return (runtimeFlags & (0x4 | 0x1)) == (0x4 | 0x1);
	}

	/**
	 * You can let the applications know what we have decided
	 */
	public final int getRuntimeFlags() {
		return runtimeFlags;
	}

	/**
	 * Uses pending behaviour: before initialization it edits the pending flags and triggers
	 * initialization.
	 */
	public synchronized void setHeartbeatLoggingEnabled(boolean f) {
		currentBlameCount = 0;
		resetFlag(0x4, f);
	}

	private String trimOrNull( String s ) {
		return trimOrNull(s, false, false);
	}

	/**
	 * When both are true, uppercase wins. Null stays null.
	 */
	private String trimOrNull( String s, boolean uppercase, boolean lowercase ) {
		return s == null ? null : (uppercase ? s.trim().toUpperCase() : (lowercase ? s.trim().toLowerCase() : s.trim()));
	}

	public String getDomain() {
		return domain;
	}

	@Deprecated
	public void setDomain(String v) {
		currentBlameCount = 0;
		if (v == null)
			return;
		domain = normalize( trimOrNull(v) );
	}

	public String getTenant() {
		return tenant;
	}

	@Deprecated
	public void setTenant(String v) {
		if (v == null)
			return;
		currentBlameCount = 0;
		tenant = normalize( trimOrNull(v) );
	}

	public String getEnvironment() {
		return environment;
	}

	@Deprecated
	public void setEnvironment(String v) {
		if (v == null)
			return;
		currentBlameCount = 0;
		environment = normalize( trimOrNull(v, false, false) );
	}

	public String getCIID() {
		return ciid;
	}

	@Deprecated
	public void setCIID(String v) {
		ciid = v;
	}


	public String getEnvType() {
		return envType;
	}

	/**
	 * Upper-cases the value, so "prod" becomes "PROD" and isProductionEnvType becomes true.
	 */
	@Deprecated
	public void setEnvType(String et) {
		if (et == null)
			return;
		currentBlameCount = 0;
		envType = normalize( trimOrNull(et, true, false) );
		isProductionEnvType = "PROD".equals(envType);
	}

	public boolean isProductionEnvType() {
		return isProductionEnvType;
	}

	public String getAppVersion() {
		return appVersion;
	}

	@Deprecated
	public void setAppVersion(String v) {
		if (v == null)
			return;
		currentBlameCount = 0;
		appVersion = normalize( trimOrNull(v) );
	}


	/** 
	 * Sets the app version only while it is still unknown.
	 */
	@Deprecated
	public void setAppVersionIfNotSet( String v ) {
		if ( "unknown".equals( appVersion)) {
			setAppVersion(v);
		}
	}

	public String getDataCenter() {
		return dataCenter;
	}

	/**
	 * Lower-cases the data center before normalizing it.
	 */
	@Deprecated
	public void setDataCenter(String v) {
		if (v == null)
			return;
		currentBlameCount = 0;
		dataCenter = normalize( trimOrNull(v, false, true) );   // lower case
	}

	public String getFullyQualifiedHostName() {
		return fullyQualifiedHostName;
	}

	public void setFullyQualifiedHostName(String name) {
		fullyQualifiedHostName = name;
	}

	public String getHostName() {
		return hostName;
	}


	/**
	 * Trimmed but not normalized, unlike the other identity setters.
	 */
	@Deprecated
	public void setHostName(String v) {
		if (v == null)
			return;
		currentBlameCount = 0;
		hostName = trimOrNull(v);
	}

	public ContextInitializerStrategyEnum getInitializedBy() {
		return initializedBy;
	}

	@Deprecated
	public void setInitializedBy( ContextInitializerStrategyEnum initStrategy) {
		initializedBy = initStrategy;
	}

	public boolean isLogStreamingEnabled() {
		return (runtimeFlags & 0x1) == 0x1;
	}

	public synchronized void setLogStreamingEnabled(boolean f) {
		currentBlameCount = 0;
		resetFlag(0x1, f);
	}

	public boolean isConsoleLoggingEnabled() {
		return (runtimeFlags & 0x2) != 0;
	}

	/**
	 * Does not use pending behaviour, so before initialization it writes runtimeFlags directly,
	 * and the pending copy at go-live replaces that value.
	 */
	public synchronized void setConsoleLoggingEnabled(boolean f) {
		currentBlameCount = 0;
		resetFlag(0x2, f, false);
	}

	private final void resetFlag(int bitmask, boolean f) {
		resetFlag(bitmask, f, true);
	}

	/**
	 * Stays silent while initialization is running. It reads the live flags of INSTANCE and logs
	 * through InternalLogger.
	 */
	private final void printThrottlingFlagStatusChangeToSystemOut(int bitmask) {
		if (initializeInProgress)
			return;
		int flag = INSTANCE.runtimeFlags & bitmask;
		InternalLogger.info(InternalLogger.THROTTLING_FLAG_TRACE, "Throttling flag {0} switched to {1}", //
			flagsMappings.get(bitmask), // 
			flag == 0 ? "OFF" : "ON");
	}

	private final void printThrottlingFlagStatusToSystemOut(int bitmask) {
		int flag = (INSTANCE.runtimeFlags & bitmask);
		InternalLogger.info(InternalLogger.THROTTLING_FLAG_TRACE, "Throttling flag {0} set to {1}", //
			flagsMappings.get(bitmask), // 
			flag == 0 ? "OFF" : "ON");
	}

	/**
	 * Logs the three throttling bits as ON or OFF from the live flags, plus the quota and the
	 * unshifted sampling rate.
	 */
	private void logThrottlingSamplingConfiguration() {
		printThrottlingFlagStatusToSystemOut(0x400);
		printThrottlingFlagStatusToSystemOut(0x200);
		printThrottlingFlagStatusToSystemOut(0x800);
		InternalLogger.info(InternalLogger.INIT_TRACE, "Bandwidth quota is {0}", perMinuteBandwidthQuota);
		InternalLogger.info(InternalLogger.INIT_TRACE, "Sampling rate is {0}", samplingRate >> 12);
	}

	/**
	 * Sets or clears the bit in the runtime flags. Before initialization, with
	 * pendingBehavior, the pending flags bit is updated instead and
	 * initialization is triggered.
	 * @return true if the runtime flag changed; false on "no update"
	 */

	private final synchronized boolean resetFlag(int bitmask, boolean f , boolean pendingBehavior) {
		
		// The change is measured on runtimeFlags. Before initialization with pending behaviour it
		// is usually false, unless the triggered initialization goes live and copies the pending
		// bit in.
		int currentFlag = runtimeFlags & bitmask;
		if (!initialized && pendingBehavior) {
			if (f)
				pendingRuntimeFlags |= bitmask;
			else
				pendingRuntimeFlags &= ~bitmask;
			triggerInitialization();
		} else {
			if (f)
				runtimeFlags |= bitmask;
			else
				runtimeFlags &= ~bitmask;
		}
		
		int newFlag = runtimeFlags & bitmask;
		
		return (currentFlag != newFlag );
	}

	public boolean isSilentTxStartEnabled() {
		return isSilentTxStartEnabled;
	}

	@Deprecated
	public void setSilentTxStartEnabled(boolean isSilentTxStartEnabled) {
		this.isSilentTxStartEnabled = isSilentTxStartEnabled;
	}

	@Deprecated
	public void setCCMEnabled(boolean b){
		isCCMenabled = b;
	}

	public String getLogMessageVersion() {
		return logMessageVersion;
	}
	@Deprecated
	public void setLogMessageVersion(String logMessageVersion) {
		this.logMessageVersion = trimOrNull(logMessageVersion);
	}

	public String getLogFileName() {
		return logFilename;
	}

	synchronized public void setLogFileName(String logFilename) {
		this.logFilename = trimOrNull(logFilename);
	}



	public boolean isLogBufferingEnabled() {
		return this.isLogBufferingEnabled;
	}

	@Deprecated
	public void setLogBufferingEnabled(boolean isLogBufferingEnabled) {
		this.isLogBufferingEnabled = isLogBufferingEnabled;
	}
	
	public boolean isSyncErrorLogging() {
		return isSyncErrorEnabled;
	}
	
	@Deprecated
	public void setSyncErrorLogging(boolean v) {
		isSyncErrorEnabled = v;
	}

    /**
     * Before initialization the prefixes are parsed on each call; afterwards the array cached at
     * go-live is returned.
     */
    public String[] getTenantPrefixes() {
    	if (!initialized) { // no caching
    		return new TenantsConfigParse().getTenantPrefixes();
    	}
	        
        return tenantPrefixes;
    }

    /**
     * A class counts as third-party unless its name starts with some tenant prefix. With no
     * prefixes, every class counts as third-party.
     */
    public boolean is3rdPartyClass(String className) {
        for (String pfx : INSTANCE.getTenantPrefixes())
            if (className.startsWith(pfx))
                return false;
        return true;
    }

    /**
     * A plain suffix match, so "com.x.AuditLogger" counts as a wrapper.
     */
    public boolean isLoggerWrapperClass(String className) {
		String[] sfxs = new String[] { "Logger", "LoggerWrapper", "LoggingWrapper" };
        for (String sfx : sfxs)
            if (className.endsWith(sfx))
                return true;
        return false;
    }

	public String getBuildNum() {
		return "unknown";
	}

	public String getProcessId() {
		return "unknown";
	}
	
	public String getServiceId() {
		return "unknown";
	}
	
	public boolean isThirdPartyInfoEnabled() {
		return (runtimeFlags & 0x10) != 0;
	}
	
	public synchronized void setThirdPartyInfoEnabled(boolean enable) {
		if(enable)
			runtimeFlags|= (0x10);
		else
			runtimeFlags&= ~(0x10);
	}

	public boolean isBridgeToLog4jEnabled() {
		return (runtimeFlags & 0x20) != 0;
	}
	
	public boolean isInfoEnabled() {
		return (runtimeFlags & (0x8 | 0x1)) == (0x8 | 0x1);
	}
	
	public synchronized void setBridgeToLog4jEnabled(boolean enable) {
		resetFlag(0x20, enable);
	}
	
	/**
	 * Null is ignored, so an earlier context is kept.
	 */
	public static void setServletContext(ServletContext context) {
		if ( context != null) {
			servletContext = context;
		}
	}
	
	public static ServletContext getServletContext() {
		return (ServletContext) servletContext;
	}

	@Deprecated
	public void setDebuggingEnabled(String debugSpec) throws ParseException {
		DebugLoggingMap.getInstance().parseDebugSpec(debugSpec);
	}

	@Deprecated
	public void setInternalLoggingDestination(String spec) {
		InternalLogger.setInternalLogging(spec);
	}
	public String getInternalLoggingDestination() {
		return InternalLogger.getInternalLogging();
	}

	/**
	 * Null becomes "unknown", and each disallowed character becomes '_'.
	 */
	public static String normalize(String s) {
		if ( s == null) {
			return "unknown";
		}
		
		return validNamePattern.matcher(s).replaceAll("_");
	}
	
	public long getLogMonCurrentTimeMillis() {
		return this.logMonTimeTracker;
	}

	private long scanFileCounter = 0;
	
	/**
	 * Both accessors return a polling frequency of 1, so the modulo is always 0 and properties are
	 * rechecked on every call. Throttling levels and the bandwidth quota are refreshed on every
	 * call as well.
	 */
	public void doPeriodicHouseKeeping() {
		logMonTimeTracker = System.currentTimeMillis();
		try {
			OneOpsAvatar.getChannel().flush();
		} catch (IOException e) {
			InternalLogger.error(InternalLogger.TIMER_THREAD, "Exception flushing OneOps metrics", e);
		}
		if ((scanFileCounter++ % propertyAccessor.getPollingFrequency()) == 0) {

			try {
				// A failure while applying properties is logged and does not stop the rest of the
				// housekeeping pass.
				updateProperties(false);   // not pre-initialization
			} catch (Exception x){
				InternalLogger.error(InternalLogger.TIMER_THREAD, "Exception update properties", x);
			}
			
			CallCtxImpl.purge();
		}

		refreshThrottlingConfig();

		updateBandwidthQuota();
	}
	
	/**
	 * Shows the pending flags before initialization and the initializing strategy after it.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder()
			.append("[appName:")
				.append(appName).append(",appVersion:").append(appVersion)
			.append(",envType:")
				.append(envType).append(",environment:").append(environment)
				.append(",dataCenter:").append(dataCenter).append(",hostName:").append(hostName)
			.append(",runtimeFlags:0x").append(Integer.toHexString(runtimeFlags));

		if ( ! initialized ) {
			sb.append(",pendingRuntimeFlags:0x")
				.append(Integer.toHexString(pendingRuntimeFlags));
		} else {
			sb.append(",initalizedBy:").append( initializedBy);
		}
		sb.append("]");
	
		return sb.toString();
	}


	public Class<ILoggerBridge> getLog4JAdapterClass() {
		return log4jLoggerAdapterClass;
	}

	public String getLogmonPropertyFilePath() {
		return propertyAccessor.getPropertyFilePath();
	}

	@Deprecated
	public void setLogmonPropertyFilePath(String logmonPropertyFilePath) {
		propertyAccessor.setPropertyFilePath( logmonPropertyFilePath);
	}

	/**
	 * Throttling is on when the matching disabled bit is clear.
	 */
	public boolean isHBThrottlingEnabled() {
		return (runtimeFlags & 0x400) ==  0;
	}
	public boolean isTNThrottlingEnabled() {
		return (runtimeFlags & 0x200) ==  0;
	}
	public boolean isOthersThrottlingEnabled() {
		return (runtimeFlags & 0x800) ==  0;
	}

	public boolean isHbTopicEnabled(){
		return (runtimeFlags & 0x2000) !=  0;
	}

	public boolean isRawLogTopicEnabled(){
		return (runtimeFlags & 0x8000) !=  0;
	}

	public boolean isMetricTopicEnabled(){
		return (runtimeFlags & 0x1000) !=  0;
	}

	public boolean isErrorTopicEnabled(){
		return (runtimeFlags & 0x4000) !=  0;
	}
	
	public synchronized void setHbTopicEnabled(boolean f) {
		resetFlag(0x2000, f);
	}

	public synchronized void setErrorTopicEnabled(boolean f) {
		resetFlag(0x4000, f);
	}

	public synchronized void setRawLogTopicEnabled(boolean f) {
		resetFlag(0x8000, f);
	}
	
	public synchronized void setMetricTopicEnabled(boolean f) {
		resetFlag(0x1000, f);
	}	
	
	public boolean isLogFullStacktrace() {
		return ( runtimeFlags & 0x100 ) != 0;
	}
	
	public synchronized void setLogFullStacktrace(boolean f) {
		resetFlag(0x100, f);
	}
	
	/**
	 * Writes the unmapped bit 0x80 directly, so configuration never changes it and visitFlags
	 * never reports it.
	 */
	public synchronized void setStacktraceMetaEnabled(boolean f) {
		if ( f ) {
			runtimeFlags |= 0x80;
		} else {
			runtimeFlags &= ~0x80;
		}
	}
	

	public synchronized void setExceptionHeartbeatEnabled(boolean f){
		resetFlag(0x40, f);
	}

	/**
	 * True only when the streaming, exception-heartbeat and heartbeat bits are all set.
	 */
	public boolean isExceptionHeartbeatEnabled (){
		return ((runtimeFlags & (0x1 | 0x40 | 0x4)) == (0x1 | 0x40 | 0x4));
	}

	/** PropertyAccessor internal */
	static class PropertyAccessor
	{
		/**
		 * Joined to propertyFilePath, which gives "/wmconfig/logmon.properties" by default.
		 */
		private static final String FILENAME = "/logmon.properties";
		
		private String propertyFilePath = "/wmconfig";
		/**
		 * Null until isModified first loads the file. getBoolean, getString and getKeys
		 * dereference it, so callers go through isModified first, as updateProperties does.
		 */
		private Properties props = null;
		private long logMonFlatFileConfigModified = 0L;
		
		public String getPropertyFilePath ()
		{
			return propertyFilePath;
		}
		
		public Set<String> getKeys()
		{
			HashSet<String> s = new HashSet<String>();
			props.keySet().forEach(k->s.add(String.valueOf(k)));
			
			return s;
		}
		
		public long getPollingFrequency ()
		{
			return 1;
		}

		public void setPropertyFilePath(String propertyFilePath){
			this.propertyFilePath = propertyFilePath;
		}

		public boolean isLocalPropertiesFromFileAvailable()
		{
			return props != null;
		}

		/**
		 * A blank or missing value returns the default. "true" or "on" in any case, or "1", gives
		 * true; anything else, such as "yes", gives false.
		 */
		boolean getBoolean ( String name, boolean dflt)
		{
			String str = props.getProperty(name);
			
			if (str == null || str.trim().equals(""))
				return dflt;

			str = str.trim();
			boolean val = false;

			if (Boolean.parseBoolean(str) || str.equalsIgnoreCase("on") || str.equals("1"))
				val = true;

			return val;
		}
		
		public String getString (String key, String defaultValue)
		{
			return props.getProperty(key, defaultValue);
		}

		
		protected void validate ()
		{
			
		}
		
		/**
		 * Returns true whenever the file exists, even when it was not reloaded, so the file-based
		 * path reapplies settings on every pass. The timestamp is advanced before loading, so a
		 * file that fails to load is not retried until it changes again.
		 */
		boolean isModified ()
		{
			File f = new File(propertyFilePath + FILENAME);
			
			if (f.exists()) {
				long lmt = f.lastModified();
				if (lmt > logMonFlatFileConfigModified) {
					logMonFlatFileConfigModified = lmt;
					props = new Properties();
					FileReader rdr = null;
					
					try {
						rdr = new FileReader(f);
						props.load(rdr);
					} catch (Exception e) {
						InternalLogger.error(InternalLogger.WMCONFIG_ERROR, e);
					} finally {
						if (rdr != null)
							try { rdr.close(); } catch (IOException e) {}
					}
					
				}
				
				return true;
			}
			
			return false;
		}
		
		@Override
		public String toString ()
		{
			return "property-based " + propertyFilePath + FILENAME;
		}
	}
	
	/** ConfigurationAccessor internal */
	final static class ConfigurationAccessor extends PropertyAccessor
	{
		private final Configuration config;
		/**
		 * Starts as true so the first isModified after construction reports a change and the
		 * initial configuration gets applied.
		 */
		private final AtomicBoolean configChanged = new AtomicBoolean(true);

		ConfigurationAccessor ( Configuration c)
		{
			config = c;

			config.addConfigurationListener(new ChangeListenerAdapter() {
				public void configurationChanged(String configName, List<ChangeLog> changeLogs, Context context)
				{
					// Every change notification sets the marker. isModified clears it atomically,
					// so only one caller sees each change.
					configChanged.set(true);
				}
			});
			
		}


		@Override
		boolean getBoolean(String name, boolean dflt) {
			return config.getBoolean(name, dflt);
		}
		
		/**
		 * A missing key returns the supplied default.
		 */
		public String getString (String name, String dflt)
		{
			String val = config.getString(name);
			
			return val == null ? dflt : val;
		}

		/**
		 * Always false, so the bandwidth and sampling updates never fall back to this accessor.
		 */
		public boolean isLocalPropertiesFromFileAvailable()
		{
			return false;
		}
		
		@Override
		public Set<String> getKeys()
		{
			return config.getKeys();
		}

		boolean isModified ()
		{
			return configChanged.getAndSet(false);
		}
		
		public long getPollingFrequency ()
		{
			return 1;
		}
		
		public @Override String toString ()
		{
			return "CCM-based (logmon)";
		}
	}


	/**
	 * Classifies the URL of this class file. A "file:" URL records the directory. Another non-jar
	 * protocol records that protocol. "jar:file:/opt/lib/x.jar!/..." records the URL-decoded path
	 * up to '!', here "/opt/lib/x.jar". Any Throwable is logged, and fields not yet set keep
	 * "unknown".
	 */
	public static void findLogmonJarPath() {
		try {
			String clazzResource = "/" + GlobalLogMonContext.class.getName().replace('.', '/') + ".class";  // build jar uri
			URL url = GlobalLogMonContext.class.getResource(clazzResource);
	  
			String uri = url.toString();
			if(uri.startsWith("file:")){
				logmonJarLocationVersion =  "Location Logmon Directory : "+uri;
			}
			else if(!uri.startsWith("jar:file:") ){
				int idx = uri.indexOf(':');
				String protocol = (idx == -1)? "(unknown)": uri.substring(0, idx);
				logmonJarLocationVersion =  "Remote Location of Logmon class with Protocol  : "+protocol+" : "+uri;
			}
			else {
			int idx = uri.indexOf('!');
			if(idx == -1){
				logmonJarLocationVersion = "UNKNOWN PATH : "+uri;
			}
			else{
				try{
					String fileName = URLDecoder.decode(uri.substring("jar:file:".length(), idx), Charset.defaultCharset().name());
					logmonJarLocationVersion = new File(fileName).getAbsolutePath();
				}catch(UnsupportedEncodingException e){
					InternalLogger.error(InternalLogger.POST_INIT_ERROR, "Could not decode jar URI", e);
				}
			}
			}
			InputStream input = null;
			try {
				// Reads the version from Maven's embedded pom.properties. If the resource is
				// absent, logmonVersion stays "unknown".
				input = GlobalLogMonContext.class.getResourceAsStream("/META-INF/maven/com.miroro.platform.logmon/logmon-client/pom.properties");
				if ( input != null) {
					Properties prop = new Properties();
					prop.load(input);
					logmonVersion = prop.getProperty("version", "unknown");
				}
			} catch (IOException exception){
			} finally {
				if ( input != null) {
					input.close();
				}
			}
		} catch (Throwable th) {
			InternalLogger.error(InternalLogger.POST_INIT_ERROR, "Unable to find logmon-client jar version");
		}
	}

	public static String getLogmonJarLocationVersion(){
		return logmonJarLocationVersion;
	}

	public boolean isUseNewKafkaApi() {
		return useNewKafkaApi;
	}
	@Deprecated
	public void setUseNewKafkaApi(boolean useNewKafkaApi) {
		this.useNewKafkaApi = useNewKafkaApi;
	}

	public boolean isDebugServletOn(){
		return  debugServletOn;
	}

	@Deprecated
	public void setDebugServletOn(boolean debugServlet){
		this.debugServletOn = debugServlet;
	}

	public String getLoMonVersion(){
		return logmonVersion;
	}

	public boolean isLocalFileWritingOff() {
		return localFileWritingOff;
	}

	@Deprecated
	public void setLocalFileWritingOff(boolean localFileWritingOff) {
		this.localFileWritingOff = localFileWritingOff;
	}
	
	public  long getPerMinutebandwidthQuota() {
		return perMinuteBandwidthQuota;
	}

	@Deprecated
	public  void setPerMinutebandwidthQuota(long quota) {
		perMinuteBandwidthQuota = quota;
	}

	public  long getSamplingRate() {
		return samplingRate;
	}

	@Deprecated
	public  void setSamplingRate(long rate) {
		// Takes a value already shifted left by 12: passing 256 << 12 applies a rate of 256.
		setSamplingRate(samplingRate >> 12, rate >> 12);
	}

	public  boolean isKafkaTransportOn() {
		return kafkaTransportOn;
	}

	@Deprecated
	public void setKafkaTransportOn(boolean kafkaTransportOn) {
		this.kafkaTransportOn = kafkaTransportOn;
	}

	/**
	 * Builds a relative folder from the lower-cased envType, so "PROD" gives
	 * "environmentConfig/prod/" with '/' as the separator.
	 */
	public String getEnvironmentConfigRoot() {
		return "environmentConfig" + System.getProperty("file.separator") +  getEnvType().toLowerCase() + System.getProperty("file.separator");
	}
}
