/*
 * Gathers the constants shared by the logging client. These are single-bit capability flags to be
 * combined into one int mask, the property keys under which configuration and application context
 * are looked up, the short codes and attribute names that label message types and metrics, and an
 * enum that pairs each severity with a java.util.logging level value and a log4j level name. Most
 * fields are compile-time constants. ARTIFACT_VERSION_SIGNATURE, MSG_SIGNATURE and
 * VALID_ENV_PROFILES are instead computed once, when the interface is first initialized.
 */
package com.miroro.platform.logmonimpl;

import com.miroro.platform.logmonimpl.util.PropertiesHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on most
 * members add nothing, and the three Maven coordinate strings near the end leave them out with the
 * same effect. A class implementing this interface can use the names unqualified.
 */
public interface LogConstants {

    // Bit mask definition to control capabilities
    public static final int BIT_LOGGING_ENABLED = 0x1;
    /**
     * Each mask here, along with BIT_LOGGING_ENABLED above, is a distinct power of two, so flags
     * combine with OR and are tested with AND. For example, 0x1 | 0x2 | 0x8 = 0xB, and (0xB &
     * BIT_CONSOLE_LOGGING_ENABLED) != 0 is true while 0xB & BIT_HEARTBEAT_LOGGING_ENABLED is 0.
     */
    public static final int BIT_CONSOLE_LOGGING_ENABLED = 0x2;
    public static final int BIT_HEARTBEAT_LOGGING_ENABLED = 0x4;
    public static final int BIT_INFO_LOGGING_ENABLED = 0x8;
    public static final int BIT_INFO_LOGGING_3P_ENABLED = 0x10;
    public static final int BIT_BRIDGE_TO_LOG4J_ENABLED = 0x20;
    public static final int BIT_EXCEP_HB_ENABLED = 0x40;
    public static final int BIT_EXCEP_META_ENABLED = 0x80;
    public static final int BIT_FULLSTACK_ENABLED = 0x100;

    /**
     * These three bits have the opposite sense to those above: a set bit turns the named
     * throttling off, so a mask of 0 leaves all three kinds of throttling on.
     */
    public static final int BIT_TN_THROTTLING_DISABLED = 0x200;
    public static final int BIT_HB_THROTTLING_DISABLED = 0x400;
    public static final int BIT_OTHER_THROTTLING_DISABLED = 0x800;

    /**
     * The topic bits take 0x1000 through 0x8000, so the sixteen flags fill bits 0 to 15 with no
     * overlap, and a new flag would start at 0x10000.
     */
    public static final int BIT_METRIC_TOPIC_ENABLED = 0x1000;
    public static final int BIT_HB_TOPIC_ENABLED = 0x2000;
    public static final int BIT_ERROR_TOPIC_ENABLED = 0x4000;
    public static final int BIT_RAW_TOPIC_ENABLED = 0x8000;

    public static final String UNKNOWN = "unknown";
    /**
     * Not a compile-time constant, so it is computed by a method call during interface
     * initialization rather than inlined into callers. An exception from that call makes
     * initialization of this interface fail.
     */
    public static final String ARTIFACT_VERSION_SIGNATURE = PropertiesHelper.getArtifactVersionNumberString(LogConstants.class);
    /**
     * Plain string concatenation, so a null version string would appear as the text "null" after
     * the fixed prefix.
     */
    public static final String MSG_SIGNATURE = "WMPLTFMLOG" + ARTIFACT_VERSION_SIGNATURE;
    public static final String RUN_ON_ENV =  "com.miroro.platform.config.runOnEnv";
	public static final String ENV_PROFILE = "com.miroro.platform.config.envProfile";
	
	public static final String RUN_ON_CloudDC = "com.miroro.platform.config.runOnCloudDc";
	public static final String RUN_ON_DataCenter = "com.miroro.platform.config.runOnDataCenter";
	/**
	 * Holds seven profile names. HashSet.contains compares with equals, so a lookup is exact and
	 * case-sensitive: "PROD" is found but "prod" is not.
	 */
	public final static Set<String> VALID_ENV_PROFILES = new HashSet<String>(Arrays.asList("DEV",  
																				"QA",       
																				"QA-INT",
																				"STAGING",  
																				"PQA",      
																				"EBF",      
																				"PROD"));    

    /**
     * ENV_TYPE_PRODUCTION and ENV_TYPE_DEV equal members of VALID_ENV_PROFILES, while "default" is
     * not in that set.
     */
    public static final String ENV_TYPE_DEFAULT = "default";
    public static final String ENV_TYPE_PRODUCTION = "PROD";
    public static final String ENV_TYPE_DEV = "DEV";
    
    public static final String LOGMON_CONFIG = "logmon";
    public static final String LOGMON_CONFIG_FILE = "com.miroro.platform.config.file";
    public static final String CLASSPATH = "classpath:";
    public static final String ENVIRONMENT_CONFIG_ROOT = "environmentConfig";
    public static final String THROTTLING_CONFIG = "throttling";
    public static final String THROTTLING_SERVICE = "platform-logging-client";
    public static final String THROTTLING_LEVEL_HB = "level.HB";
    public static final String THROTTLING_LEVEL_TN_ERROR = "level.TN-ERROR";
    public static final String THROTTLING_LEVEL_OTHER = "level.OTHER";
    
    public static final String TENANT = "app.tenant";
    public static final String DOMAIN = "app.domain";
    public static final String DATACENTER = "app.dc";
    public static final String APPLICATION = "app.name";
    public static final String APPLICATION_GROUP = "app.group";
    public static final String HOST_NAME = "app.host";
    public static final String VERSION = "app.version";
    /**
     * This is a property key string, not a numeric length.
     */
    public static final String MAX_LINE_LENGTH = "logmon_appender.maxlength";

    // US context property names
    public static final String US_TENANT = "app.domain";
    public static final String US_APPLICATION = "com.wm.ApplicationDomainCode";
    public static final String US_HOST_NAME = "com.wm.hostname.real";
    public static final String US_ENVIRONMENT = "com.wm.ApplicationEnvironment";
    public static final String US_VERSION_CLASS_PROP = "com.miroro.platform.logging.app.version.class";
    public static final String HEART_BEAT_FREQUENCY_PROP = "com.wm.platform.logging.hb.frequency.seconds";

    /**
     * Tab, semicolon (EXCEPTION_DELIMITER) and comma (INTRA_COLUMN_SEPARATOR) are distinct
     * characters, so splitting a string on one of them leaves the other two intact.
     */
    public static final String DELIMITER = "\t";
    public static final String EXCEPTION_DELIMITER = ";";

    // Message type symbol
    public static final String HB_EXCEPTION = "EX";
    /**
     * HB_EXCEPTION ("EX") and EXCEPTION ("EXCEP") further down are different codes, so an equals
     * check on one never matches the other.
     */
    public static final String TRANSACTION = "TN";

    // TN message transaction type
    public static final String PARENT_TRANSACTION_START = "P-START";
    /**
     * The six codes pair START with END for the P, C and R prefixes, and all six values are
     * distinct.
     */
    public static final String PARENT_TRANSACTION_END = "P-END";
    public static final String CHILD_TRANSACTION_START = "C-START";
    public static final String CHILD_TRANSACTION_END = "C-END";
    public static final String REF_TRANSACTION_START = "R-START";
    public static final String REF_TRANSACTION_END = "R-END";

    // Message type symbol
    public static final String LOG = "LOG";
    public static final String METHOD_START = "M-START";
    public static final String METHOD_END = "M-END";

    public static final String TRANSACTION_REFERENCE = "T-REF";
    public static final String EVENT = "EVENT";
    public static final String AUDIT = "AUDIT";
    public static final String HEARTBEAT = "HB";
    public static final String MSG_TYPE_METRIC= "ME";
    public static final String EXCEPTION = "EXCEP";
    public static final String THREAD = "THREAD";
    public static final String STUCK = "STUCK";
    public static final String IN = "IN";
    public static final String OUT = "OUT";
    public static final String DB_POOL = "DB-POOL";
    public static final String HEAP = "HEAP";
    public static final String NON_HEAP = "NON_HEAP";
    public static final String GC = "GC";
    public static final String JVM = "JVM";
    public static final String OPERATING_SYSTEM = "OS";
    public static final String HTTP = "HTTP";
    public static final String RESPONSE_CODE = "R-CODE";
    public static final String THREAD_SPAWN = "N-THREAD";
    
    public static final String REFERENCE_TRANSACTION_SYMBOL = "==>";

    //Metric/Duration constants
    public static final String DURATION = "DUR";
    public static final String DURATION_UNIT = "msec";


    // Well-known column
    public static final String GUID_APPENDER = "^";
    public static final String INTRA_COLUMN_SEPARATOR = ",";

    // Transaction type column
    public static final String TRANSACTION_TYPE_URL = "URL";
    public static final String TRANSACTION_TYPE_L2 = "L2";
    public static final String TRANSACTION_TYPE_DAL = "DAL";
    public static final String TRANSACTION_TYPE_SERVICE = "SERVICE";


    public static final String EMPTY_COLUMN = "-";

    public static final String RUN_IN_ECLIPSE = "runInEclipse";

    /**
     * There are two separate keys for enabling logging, this alternate one and
     * LOGGING_ENABLED_FLAG below; they are different strings, so each must be looked up on its
     * own.
     */
    public static final String LOGGING_ENABLED_ALTERNATE_FLAG = "com.wm.cal.enabled";
    public static final String LOGGING_ENABLED_FLAG = "com.miroro.platform.logging.enabled";
    public static final String EXCEPTION_HB_LOGGING_ENABLED_FLAG = "com.miroro.platform.exception.hb.enabled";
    public static final String HEARTBEAT_LOGGING_ENABLED_FLAG = "com.miroro.platform.logging.hb.enabled";
    public static final String LOG_BUFFERING_ENABLED = "com.miroro.platform.logbuffering.enabled";
    public static final String LOG_STREAMING_ENABLED = "com.miroro.platform.logstreaming.enabled";
    public static final String LOG4J_BRIDGE_ENABLED = "com.miroro.platform.log4j.bridge.enabled";
    public static final String CONSOLE_LOGGING_ENABLED_FLAG = "com.miroro.platform.console.logging.enabled";
    public static final String THIRDPARTY_INFO_LOGGING_ENABLED_FLAG = "com.miroro.platform.logging.3p.info.enabled";
    public static final String INFO_LOGGING_ENABLED_FLAG = "com.miroro.platform.logging.info.enabled";
    public static final String INTERNAL_LOGGING_CONFIG = "com.miroro.platform.logging.internal";
    public static final String INTERNAL_LOGGING_CONFIG_CODE = "com.miroro.platform.logging.internal.code";
    /**
     * This is "stderr", while USGM_LOG_FILE_STDERR further down is "<stderr>". The strings are not
     * equal, so a value matching one will not match the other.
     */
    public static final String INTERNAL_LOGGING_DEFAULT_DESTINATION = "stderr";

    public static final String HB_THROTTLING_DISABLED = "com.miroro.platform.logging.throttling.hb.disabled";
    public static final String TN_THROTTLING_DISABLED = "com.miroro.platform.logging.throttling.tn.disabled";
    public static final String OTHER_THROTTLING_DISABLED = "com.miroro.platform.logging.throttling.others.disabled";

    public static final String PER_MINUTE_BANDWIDTH_QUOTA_IN_BYTE = "com.miroro.platform.logging.bandwidthquota";
    /**
     * 10 * 1024 * 1024 is evaluated in int arithmetic and then widened to long, giving 10,485,760
     * bytes (10 MiB). The product is far inside the int range, so it does not overflow.
     */
    public static final long DEFAULT_PER_MINUTE_BANDWIDTH_QUOTA_IN_BYTE = 10 * 1024 * 1024;
    /**
     * Twelve bits hold 2^12 = 4096 values, 0 through 0xFFF. SAMPLING_MASK begins exactly at bit
     * 12, just above them.
     */
    public static final long MAX_SEQUENCE_NUM_BITS = 12;

    public static final String TRANSACTION_SAMPLING_RATE = "com.miroro.platform.logging.samplingrate";
    /**
     * The bounds run from 1 to 1024. Since 1024 = 2^10, the upper bound equals the number of
     * distinct values the ten bits under SAMPLING_MASK can hold.
     */
    public static final long SAMPLING_RATE_UPPER_BOUND = 1024;
    public static final long SAMPLING_RATE_LOWER_BOUND = 1;
    /**
     * 0x3ff000 covers bits 12 through 21, the ten bits directly above the twelve counted by
     * MAX_SEQUENCE_NUM_BITS. For example, (0x5432ABC & SAMPLING_MASK) is 0x032000, and shifting
     * that right by 12 gives 0x32 = 50; any value gives a result from 0 to 1023.
     */
    public static final long SAMPLING_MASK = 0x3ff000;

    public static final String LOG_FULL_STACK_TRACE = "com.miroro.platform.logging.fullstacktrace.enabled";

    public static final String LOGMON_KAFKA_BROKER_LIST = "com.miroro.platform.logging.kafka.brokerList";
    public static final String LOGMON_KAFKA_DC = "com.miroro.platform.logging.kafka.dataCenter";
    public static final String LOGMON_KAFKA_DC_VIP_SUFFIX = "-kafka-broker.logging.example:80";
    public static final String HB_TOPIC_CONFIG = "com.miroro.platform.logging.kafka.topic.hb.enabled";
    public static final String RAWLOG_TOPIC_CONFIG = "com.miroro.platform.logging.kafka.topic.rawlog.enabled";
    public static final String ERROR_TOPIC_CONFIG = "com.miroro.platform.logging.kafka.topic.error.enabled";
    public static final String METRIC_TOPIC_CONFIG = "com.miroro.platform.logging.kafka.topic.metric.enabled";
    public static final String KAFKA_ON_CONFIG = "com.miroro.platform.logging.kafka.enabled";

    public static final String DEBUG_SERVLET_ON_CONFIG = "com.miroro.platform.logging.debugServlet.enabled";
    public static final String DEBUG_SERVLET_NAME = "LogmonServlet";
    public static final String DEBUG_SERVLET_PATH = "/admin/logmon";

    public static final String DEBUG_LOGGING_ENABLED_FLAG = "com.miroro.platform.logging.debug";
    
    // log file related properties
    public static final String LOGMON_LOG_FILE = "com.miroro.platform.logging.logfile.path";

    public static final String PROP_ONEOPS_FOLDER = "com.miroro.platform.logging.oneops.folder";
    public static final String PROP_ONEOPS_CHANNEL_ENABLED = "com.miroro.platform.logging.oneops.channel.enabled";

    public static final String USGM_LOG_FILE = "usgm.logfile.path";
    public static final String USGM_MAX_FILE_SIZE = "usgm.max.filesize";
    public static final String USGM_LOG_FILE_STDERR = "<stderr>";

    /**
     * These are fixed marker strings, not generated identifiers, so every message carrying one
     * shares the same value.
     */
    public static final String EMPTY_GUID = "NO-GUID";
    public static final String REFERENCE_GUID = "REF-GUID";

    /**
     * Keys in this block share the prefix "tx.", the next block uses "applog." and the exception
     * block uses "exc.", so a key's prefix shows which group it belongs to.
     */
    public static final String TX_PARENT  = "tx.parent";
    public static final String TX_REF= "tx.ref";
    public static final String TX_TNAME= "tx.tname";
    public static final String TX_REQUEST_ID= "tx.req";
    public static final String TX_STATUS= "tx.status";
    public static final String TX_LOGGED_END= "tx.loggedEnd";
    public static final String TX_LOGGED_STATUS= "tx.loggedStatus";
    public static final String TX_FAILMSG = "tx.failmsg";
    public static final String TX_OP_ID = "tx.opid";

    public static final String LOG_MSG_NS = "applog.msg";
    public static final String LOG_CLASS_NS = "applog.cls";
    public static final String LOG_METHOD_NS = "applog.mthd";
    public static final String LOG_LINE_NS = "applog.line";
    public static final String LOG_LEVEL_NS = "applog.level";

    public static final String CORRELATION_ID_LOGVAR = "CORRELATION_ID";
    public static final String PID_FILE = "app.pidfile";
    public static final String MSG_VERSION = "msg.version";
    public static final String REMOTE_HOST_NAME = "rhost";

    public static final String EXCEPTION_STACK_ID = "exc.stid";
    public static final String EXCEPTION_NAME = "exc.name";
    public static final String EXCEPTION_MESSAGE = "exc.msg";
    public static final String EXCEPTION_ORIG = "exc.orig";
    public static final String EXCEPTION_RETHROW = "exc.rthr";
    public static final String EXCEPTION_TENANT = "exc.tenant";
    public static final String EXCEPTION_STACK = "exc.stack";
    public static final String EXCEPTION_CHAIN = "exc.chain";

    public static final String STUCK_THREAD_TX_GUID = "GUID";
    public static final String STUCK_THREAD_TX_ADDITIONALPARAMS = "AdditionalParams";
    public static final String STUCK_THREAD_TX_STARTTIME = "StartTime";
    public static final String STUCK_THREAD_MONITOR = "stuck-thread-monitor";
    public static final String CHECK_LOG_TIMER = "check-log-timer";

    // JVM MEtrics attribute names
    public static final String JVM_HEAP_COMMITTED_MEMORY = "jvs_hs.cmt";
    public static final String JVM_HEAP_USED_MEMORY = "jvs_hs.use";
    public static final String JVM_HEAP_MAX_MEMORY = "jvs_hs.mx";
    public static final String JVM_NON_HEAP_COMMITTED_MEMORY = "jvs_nhs.cmt";
    public static final String JVM_NON_HEAP_USED_MEMORY = "jvs_nhs.use";
    public static final String JVM_NON_HEAP_MAX_MEMORY = "jvs_nhs.mx";
    public static final String JVM_ACTIVE_THREADS = "jvts.ac";
    public static final String JVM_DAEMON_THREADS = "jvts.dn";
    public static final String JVM_DEADLOCKED_THREADS = "jvts.dl";
    public static final String JVM_MONITOR_DEADLOCKED_THREADS = "jvts.mdl";
    public static final String JVM_GC_TIME = "jvgc.tm";
    public static final String JVM_GC_COUNT = "jvgc.cnt";

    // V-STATS related metric attribute names
    public static final String V_STATS = "V-STATS";
    public static final String V_STATS_ACTIVE_REQUEST_COUNT = "vstats.arc";

    // OS related metric attribute names
    public static final String OS_FREE_SWAP_SPACE = "oss.fss";
    public static final String OS_OPEN_FILE_DESC = "oss.ofd";
    public static final String OS_SYS_LOAD_AVERAGE = "oss.slavg";
    public static final String OS_FREE_PHYSICAL_MEM = "oss.fpm";

    // HTTP response related metric attribute names
    public static final String HTTP_RESPONSE_CODE = "httprs.rc";
    public static final String HTTP_URI = "httprs.uri";

    // DB connection pool metric attribute name
    public static final String DB_POOL_STATS_GROUP = "DB-POOL-STATS";
    public static final String DB_POOL_CONN_NAME = "dps.pn";
    public static final String DB_POOL_CONN_CHECKOUT = "dps.tcc";
    public static final String DB_POOL_ACTIVE = "dps.ac";
    public static final String DB_POOL_MAX_CONN = "dps.mx";
    public static final String DB_POOL_SIZE = "dps.sz";
    public static final String DB_POOL_DISABLED = "dps.dis";
    public static final String DB_POOL_LOCKED = "dps.lck";
    public static final String DB_POOL_WAIT = "dps.wt";
    public static final String DB_POOL_REJECTED = "dps.rjc";

    // HB message related

    // message subtype
    public static final String HB_MSG_SUBTYPE_LOGGING = "LOG";

    // message group and category
    public static final String HB_GROUP_COUNTS = "COUNTS";
    public static final String HB_CATEGORY_THROTTLING = "TH";

    // message metric name
    public static final String HB_THROTTLING_SAMPLING_RATE = "sampling.rate";
    public static final String HB_THROTTLING_QUOTA_LIMIT = "quota.limit";
    public static final String HB_THROTTLING_QUOTA_MSG_DROPPED = "quota.msg.dropped";
    public static final String HB_THROTTLING_SAMPLING_MSG_DROPPED = "sampling.msg.dropped";
    public static final String HB_THROTTLING_SAMPLING_MSG_RECEIVED = "sampling.msg.received";
    public static final String HB_THROTTLING_INIT_MSG_DROPPED = "init.msg.dropped";

    public static final String HB_CATEGORY_LOG_QUEUE = "LQ";
    public static final String HB_LOG_QUEUE_MSG_DROPPED = "msg.dropped";

    public static final String HB_CATEGORY_HB_GENERATOR = "HB-GEN";
    public static final String HB_GENERATOR_METRIC_TIME = "time";
    public static final String HB_GENERATOR_METRIC_ERROR = "error";

    // Caching metrics support
    public static final String CACHE_NAMESPACE = "ns";
    public static final String CACHE_NAME = "cn";
    public static final String CACHE_KEY = "key";
    public static final String CACHE_OP = "op";
    public static final String CACHE_OP_GET = "Get";
    public static final String CACHE_OP_PUT = "Put";
    public static final String CACHE_OP_ADMIN = "Admin";
    public static final String CACHE_QUERY_TYPE = "type";
    public static final String CACHE_QUERY_BINARY = "Binary";
    public static final String CACHE_QUERY_DB = "DB";
    public static final String CACHE_QUERY_UNKNOWN = "Unknown";

    public static final String CACHE_TX_STATS_GROUP = "C-STAT";

    public static final String CACHE_HIT_RATIO_STATS_GROUP = "HIT-RATIO";
    /**
     * Each prefix ends in a dot, so a name appended directly after it is separated by that dot.
     */
    public static final String CACHE_GET_PREFIX = "cget.";
    public static final String CACHE_PUT_PREFIX = "cput.";
    public static final String CACHE_ADMIN_PREFIX = "cadmin.";
    public static final String CACHE_HIT_RATIO_TOTAL_COUNT = "hr.tc";
    public static final String CACHE_HIT_RATIO_SUCCESS_COUNT = "hr.hc";
    public static final String CACHE_HIT_RATIO = "hr.hrt";
    public static final String CACHE_HIT_RATIO_NS = "hr.ns";
    public static final String CACHE_HIT_RATIO_CACHE_NAME = "hr.cn";

    // ONEOPS-specific properties
    public static final String ONEOPS_CONF                      = "/etc/profile.d/oneops.conf";
    public static final String ONEOPS_NSPATH                    = "ONEOPS_NSPATH";
    public static final String ONEOPS_PLATFORM                  = "ONEOPS_PLATFORM";
    public static final String ONEOPS_ASSEMBLY                  = "ONEOPS_ASSEMBLY";
    public static final String ONEOPS_ENVIRONMENT               = "ONEOPS_ENVIRONMENT";
    public static final String ONEOPS_CIID                      = "ONEOPS_COMPUTE_CI_ID";
    public static final String ONEOPS_CI_NAME                   = "ONEOPS_CI_NAME";
    public static final String ONEOPS_CLOUD                     = "ONEOPS_CLOUD";
    public static final String ONEOPS_ENVPROFILE                = "ONEOPS_ENVPROFILE";
    public static final String DEFAULT_ONEOPS_FOLDER            = "/log/logmon";
    /**
     * This is the text "AUTO" rather than "true" or "false", and Boolean.parseBoolean("AUTO")
     * returns false.
     */
    public static final String DEFAULT_ONEOPS_CHANNEL_ENABLED   = "AUTO";

    String LOGMON_GROUP_ID = "com.miroro.platform.logmon";
    String ARTIFACT_ID = "logmon-client";
    /**
     * Follows the standard Maven archive layout
     * /META-INF/maven/<groupId>/<artifactId>/pom.properties, with the group and artifact written
     * out as literals. Changing LOGMON_GROUP_ID or ARTIFACT_ID does not update this path.
     */
    String POM_LOCATION = "/META-INF/maven/com.miroro.platform.logmon/logmon-client/pom.properties";

    /**
     * Each constant carries a severity, a level, the int value of a java.util.logging Level, and a
     * log4j level name. ERROR, WARN and INFO have severities 1 to 3 with an equal level, while
     * DEBUG, FINER and FINEST share severity 0 with levels 1 to 3, so only the pair identifies a
     * constant. For example, DEBUG gives severity 0, level 1, julLevel 500 (Level.FINE) and
     * "DEBUG".
     */
    public enum LogMonSeverityAndLevel {
        ERROR(1, 1, Level.SEVERE.intValue(), "ERROR"),
        WARN(2, 2, Level.WARNING.intValue(), "WARN"),
        INFO(3, 3, Level.INFO.intValue(), "INFO"),
        DEBUG(0, 1, Level.FINE.intValue(), "DEBUG"),
        FINER(0,2,Level.FINER.intValue(),"TRACE"),
        /**
         * FINER and FINEST both map to "TRACE", so mapping back from a log4j name is not
         * one-to-one, though their julLevel values of 400 and 300 still differ.
         */
        FINEST(0, 3, Level.FINEST.intValue(), "TRACE");

        /**
         * The zero initializers are always replaced, because the only constructor assigns every
         * field.
         */
        int severity = 0;
        int level = 0;

        /**
         * Holds the value of Level.intValue(), where higher means more severe: SEVERE is 1000 and
         * FINEST is 300.
         */
        int julLevel = 0;
        String log4LevelName;

        private LogMonSeverityAndLevel(int severity, int level, int julLevel, String log4jName) {
            this.severity = severity;
            this.level = level;
            this.julLevel = julLevel;
            this.log4LevelName = log4jName;
        }

        public int getLevel() {
            return level;
        }

        public int getSeverity() {
            return severity;
        }

        public int getJulLevel() {
            return julLevel;
        }

        /**
         * Returns the level name as a string, such as "TRACE" for FINER, not a log4j Level object.
         */
        public String getLog4jLevel() {
            return log4LevelName;
        }
    }
}
