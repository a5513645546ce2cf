/*
 * Sends log messages to Kafka by resolving a broker list, checking that at least one broker
 * accepts a connection, and building four producers (heartbeat, raw log, error and event), each
 * with its own per-topic configuration. initialize() must succeed before messages are accepted.
 * outputMessage() then sends heartbeat and metric messages on the caller's thread and queues the
 * rest to a ThreadPoolLogQueue, whose pool threads call back into handleEvent(). handleEvent()
 * routes each message to a producer by type and debits a per-minute character budget. A one-minute
 * scheduled task logs each producer's stats and refills that budget, and close() stops the
 * scheduler, then the queue, then the producers.
 */
package com.miroro.platform.logmonimpl.transport.kafka;

import com.miroro.platform.logging.client.heartbeat.ThrottlingHeartbeatGenerator;
import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.builder.impl.MessageType;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;
import com.miroro.platform.logmonimpl.transport.LogMessageTransport;
import com.miroro.platform.logmonimpl.transport.LogMonDualTransport;
import com.miroro.platform.logmonimpl.transport.kafka.config.KafkaConfigurationManagement;
import com.miroro.platform.logmonimpl.util.ShowParam;
import com.miroro.platform.logmonimpl.util.ThreadPoolLogQueue;
import com.yammer.metrics.Metrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * The Class LogMonKafkaTransport.
 */
public final class LogMonKafkaTransport implements LogMessageTransport, ThreadPoolLogQueue.ThreadPoolQueuedEventHandler {

	/**
	 * The prop file name.
	 */
	private static final String PRODUCER_CONFIG_FILE;

	/**
	 * The Constant DEFAULT_PROP_FILE_PATH.
	 */
	private static final String DEFAULT_PROP_FILE_PATH;
	static {
		PRODUCER_CONFIG_FILE="kafkaproducer.properties";
		// The "classpath:" prefix tells fetchProperties(String) to strip it and load the rest
		// through the class loader instead of the file system.
		DEFAULT_PROP_FILE_PATH="classpath:environmentConfig/default/" + PRODUCER_CONFIG_FILE;
	}

	/**
	 * Broker lists by data center.
	 */
	@ShowParam
	private static Map<String, String> SUPPORTED_DATA_CENTERS = new HashMap<>();

	static {
		// Each key maps to a comma-separated list of host:port entries; resolveDCFetchBrokerList
		// looks keys up exactly for the dataCenter system property and by substring for the global
		// data center.
		SUPPORTED_DATA_CENTERS.put("edc", "edc-kafka-broker.logs.example:80");
		SUPPORTED_DATA_CENTERS.put("ndc", "ndc-kafka-broker.logs.example:80");
		SUPPORTED_DATA_CENTERS.put("dal", "dal-kafka-broker.logs.example:80");
		SUPPORTED_DATA_CENTERS.put("dfw", "dfw-kafka-broker.logs.example:80");
		SUPPORTED_DATA_CENTERS.put("sv", "sv-kafka-broker.logs.example:80");
		SUPPORTED_DATA_CENTERS.put("cdc", "cdc-kafka-broker00.logs.example:9092,cdc-kafka-broker01.logs.example:9092,cdc-kafka-broker02.logs.example:9092,cdc-kafka-broker03.logs.example:9092,cdc-kafka-broker04.logs.example:9092");
		SUPPORTED_DATA_CENTERS.put("ctf", "sdc-kafka-broker00.logs.example:9092,sdc-kafka-broker01.logs.example:9092,sdc-kafka-broker02.logs.example:9092");
		SUPPORTED_DATA_CENTERS.put("sdc", "sdc-kafka-broker00.logs.example:9092,sdc-kafka-broker01.logs.example:9092,sdc-kafka-broker02.logs.example:9092");
		// Wrapped only after every put, so any later put throws UnsupportedOperationException.
		SUPPORTED_DATA_CENTERS = Collections.unmodifiableMap(SUPPORTED_DATA_CENTERS);
	}
	/**
	 * The key must match the one initialize() wrote through getBrokerListAttribute(); both derive
	 * it from the same use-new-API flag.
	 */
	private  String getBrokerList(Properties prop, boolean useNewKafkaApi)
	{
		return prop.getProperty(useNewKafkaApi?"bootstrap.servers" : "metadata.broker.list");
	}
	
	/**
	 * Returns null unless the factory's transport is a LogMonDualTransport, so callers must check
	 * for null.
	 */
	public static LogMonKafkaTransport getKafkaTransport()
	{
	    LogMessageTransport lmdt = LogMonStaticFactory.getLogMonContextFactory().getMessageTransport();
	    if(lmdt instanceof LogMonDualTransport)
	    {
		return ((LogMonDualTransport)lmdt).getKafkaTransport();
	    }
	    else
	    {
		return null;
	    }
	}
	private static String  getBrokerListAttribute()
	{
		return GlobalLogMonContext.INSTANCE.isUseNewKafkaApi()?"bootstrap.servers" : "metadata.broker.list";
	}
	
	/**
	 * The kafka config path.
	 */
	@ShowParam
	private String kafkaConfigPath;

	/**
	 * To store property for configuration.
	 */
	@ShowParam
	private Properties kafkaConfiguration;

	@ShowParam
	private String kafkaDC;

	@ShowParam
	private String kafkaBrokerList;

	/**
	 * 5 sec of timeout to use when checking if broker list is reachable.
	 */
	private static final int SOCKET_CONNECT_TIMEOUT = 5000;

	/**
	 * Remaining character budget for the current minute. handleEvent debits it by message length,
	 * and the heartbeat task refills it to the quota. Because the check is made before debiting,
	 * one message can overdraw it: with 10 left and a 500-character message the counter ends at
	 * -490, and later quota-limited messages are dropped until the refill.
	 */
	private AtomicLong volumeTotalInMinute=new AtomicLong(GlobalLogMonContext.INSTANCE.getPerMinutebandwidthQuota());

	/**
	 * Built only on a successful initialize(); outputMessage checks isInitSuccess before using it.
	 */
	private ThreadPoolLogQueue logMsgQueue = null;

	/**
	 * Each topic constant also serves as a system property key, so a property named after the
	 * topic redirects sends to another topic, while per-topic configuration is still looked up
	 * under this default name.
	 */
	@ShowParam
	public static final String HEARTBEAT_TOPIC = "logmon.heartbeat";

	@ShowParam
	public static final String RAWLOG_TOPIC = "logmon.rawlog";

	@ShowParam
	public static final String ERROR_TOPIC = "logmon.error";

	@ShowParam
	public static final String EVENT_TOPIC = "logmon.metric";

	/**
	 * Null until initialize() finds a reachable broker; the concrete class depends on the
	 * use-new-API flag.
	 */
	@ShowParam
	private ILogMonProducer heartbeatProducer;

	@ShowParam
	private ILogMonProducer rawlogProducer;

	@ShowParam
	private ILogMonProducer exceptionProducer;

	@ShowParam
	private ILogMonProducer eventProducer;

	@ShowParam
	private boolean isInitSuccess = false;

	/**
	 * Result of the broker reachability check made during init, kept for show
	 * parameters inspection.
	 */
	@ShowParam
	private Boolean isBrokerReachable;

	/**
	 * Volatile because outputMessage reads it without the lock while close() sets it under the
	 * lock.
	 */
	@ShowParam
	private volatile boolean close = false;

	private ScheduledExecutorService heartBeatScheduler = null;

	/**
	 * Counter used to name the threads of heartBeatScheduler.
	 */
	private final AtomicInteger thCount = new AtomicInteger(0);

	/**
	 * function resolves broker list in following order.
	 *
	 * 1. vm param --brokerList 2. vm param --dataCenter 3. vm param
	 * --configLocation 4. data center of the global context
	 */
	private String resolveDCFetchBrokerList(Properties props) {
		String resolvedBrokerList = null;
		// Precedence: an explicit broker list wins outright and leaves kafkaDC unset, then a data
		// center key, then a config file, then the global data center.
		String brokerList = System.getProperty("com.miroro.platform.logging.kafka.brokerList");
		String kafkaDc = System.getProperty("com.miroro.platform.logging.kafka.dataCenter");
		String configFile = System.getProperty("com.miroro.platform.config.file");

		if (brokerList != null) {
			resolvedBrokerList = brokerList;
		} else if (kafkaDc != null) {
			kafkaDC = kafkaDc;
			// An unknown key yields null, which makes initialize() disable the transport.
			resolvedBrokerList = SUPPORTED_DATA_CENTERS.get(kafkaDc);
		} else if (configFile != null) {
			
			// Merged into the caller's props, so initialize() sees them as non-empty and skips the
			// default file. The broker list is then read under the key chosen by the API flag,
			// giving null if the file lacks it.
			props.putAll(fetchProperties(configFile));

			if (props.size() > 0) {
				resolvedBrokerList = props.getProperty(getBrokerListAttribute());
			}
		} else {
			String dc = GlobalLogMonContext.INSTANCE.getDataCenter();
			if (dc != null) {
				for (String s : SUPPORTED_DATA_CENTERS.keySet()) {
					// Substring match, e.g. a global data center "prod-cdc-east" contains "cdc"
					// and maps to that key. When several keys match, the map's iteration order
					// decides.
					if (dc.indexOf(s) >= 0) {
						dc = s;
						break;
					}
				}
				// If no key matched, dc keeps its full value and the lookup succeeds only if that
				// value is itself a key.
				resolvedBrokerList = SUPPORTED_DATA_CENTERS.get(dc);
			}
		}

		// Stored for the getter even when null.
		kafkaBrokerList = resolvedBrokerList;

		return resolvedBrokerList;

	}

	/**
	 * Fetch properties from the default classpath config location.
	 *
	 * @return the properties
	 */
	public static Properties fetchProperties() {
						
		return fetchProperties(DEFAULT_PROP_FILE_PATH);

	}
	




	private final static Properties getConfigurationProperty(List<String> configkeys, String topic,
			Properties originalProp, String defaultClientId) {
		KafkaConfigurationManagement.ConfigBuilderWithOverwrite builder = new KafkaConfigurationManagement.ConfigBuilderWithOverwrite(
				configkeys, topic, originalProp);
		Properties property = builder.buildWithOverwrite()
				.getFinalPropertyFile();
		if (!property.containsKey("client.id")) {
			// A topic-specific label such as "heartbeat" is the client id only when the built
			// configuration has none.
			property.put("client.id", defaultClientId);
		}
		return property;
	}

	/**
	 * Fetches taken input path and returns set of properties
	 *
	 * @param configPath : Input path of property file
	 * @return Properties: Set of properties read from the input property
	 */
	private static Properties fetchProperties(String configPath) {
		File f = null;
		InputStream inputStream = null;
		Properties prop = new Properties();

		// A null path, a missing file or a read failure never throws; each is logged and an empty
		// or partly filled Properties is returned.
		if (configPath != null) {
			configPath = configPath.trim();

			if (configPath.startsWith("classpath:")) {
				// For example, "classpath:environmentConfig/default/kafkaproducer.properties"
				// becomes "environmentConfig/default/kafkaproducer.properties".
				configPath = configPath.substring(configPath.indexOf(":") + 1);
				inputStream = LogMonKafkaTransport.class.getClassLoader().getResourceAsStream(configPath);
				if (inputStream == null) {
					handleFileReadError("File does not exist", configPath, "default");
				}
			} else {
				// Create file object
				f = new File(configPath);

				// Check if the specified file exists or not
				if (f.exists()) {
					// If yes then continue to read from the specified file location
					try {
						inputStream = new FileInputStream(f);
					} catch (FileNotFoundException e) {
						handleFileReadError("Error in opening the file", configPath, "default");
					}
				} else {
					handleFileReadError("File does not exist", configPath, "default");

				}
			}

			try {
				// The stream stays null after a failed open, so loading is skipped.
				if (inputStream != null) {
					prop.load(inputStream);
				}

			} catch (IOException e) {
				handleFileReadError("File does not exist", configPath, "default");
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		return prop;
	}

	/**
	 * Handles the file read error from property file. Currently logs the error.
	 *
	 * @param msg        : Error message to be logged
	 * @param configPath : Config location that failed
	 * @param env        : Environment name
	 */
	private static void handleFileReadError(String msg, String configPath, String env) {
		// Failures are only logged, so callers detect them by the returned Properties being empty.
		InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_INIT,
				"Kafka Transport error: Cannot complete configuration given location {0}: {1}", configPath, msg);
	}

	public synchronized void initialize() {
		// Repeat calls are no-ops while live; after close() resets isInitSuccess, a call rebuilds
		// everything.
		if (isInitSuccess && !close) {
			InternalLogger.info(InternalLogger.TRANSPORT_KAFKA_INIT,
					"Kafka Transport Initialization is was done previously. So no operation while initialize() called and close is false.");
			return;
		}

		GlobalLogMonContext logmonContext = GlobalLogMonContext.INSTANCE;

		if (!logmonContext.isInitializeInProgress()) {
			InternalLogger.info(InternalLogger.TRANSPORT_KAFKA_INIT,
					"Warning: Initialization in progress outside the MAIN INIT so Kafka On Flag may not have accurate value.");
		}
		InternalLogger.info(InternalLogger.TRANSPORT_KAFKA_INIT,
				"Kafka Transport Initialization is set to TRUE so continue with init process...");

		Properties prop = new Properties();
		String resolvedBrokerList = resolveDCFetchBrokerList(prop);
		// Returning here leaves every field from any earlier initialization as it was.
		if (resolvedBrokerList == null) {
			InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_INIT, "Unable to get broker resolution, Kafka transport is disabled.");
			return;
		}
		// The default classpath file is read only when no config file supplied properties.
		if(prop.size()==0)
		{
			prop.putAll(fetchProperties());
		}
		// The resolved list overwrites any broker entry from the loaded file.
		prop.put(getBrokerListAttribute(), resolvedBrokerList);

		// Checked after broker resolution; the producer, queue and scheduler fields are cleared so
		// nothing is used.
		if (!logmonContext.isKafkaTransportOn())// Fail fast when Kafka transport is off.
		{
			isInitSuccess = false;
			isBrokerReachable = false;
			heartBeatScheduler = null;
			heartbeatProducer = rawlogProducer = exceptionProducer = eventProducer = null;
			logMsgQueue = null;
			InternalLogger.info(InternalLogger.TRANSPORT_KAFKA_INIT,
					"Kafka Transport Initialization is set to FALSE, init skipped");
			return;
		}
		boolean useNewKafkaApi = logmonContext.isUseNewKafkaApi();

		if (prop != null && !prop.isEmpty()) {
			// Reads back the list just stored under the same flag-dependent key.
			String brokerList = getBrokerList(prop, useNewKafkaApi);

			boolean isReachable = isBrokerListReachable(brokerList);
			isBrokerReachable = Boolean.valueOf(isReachable);

			// Kafka kill switch: no producers unless a broker is reachable.
			if (isReachable) {
				InternalLogger.info(InternalLogger.TRANSPORT_KAFKA_INIT, "Connecting to brokers \"{0}\" using {1}", brokerList,
						useNewKafkaApi ? "Kafka 0.8.2 API" : "Kafka 0.8.1.1 API");

				// The set of configuration keys passed to the per-topic builder depends on which
				// producer API is used.
				List<String> configkeys = useNewKafkaApi
						? KafkaConfigurationManagement.getNewProducerConfiguration()
						: KafkaConfigurationManagement.getOldProducerConfiguration();

				// Starts the first minute with a full budget.
				resetVolumeTotalCounter();

				// The system property can change the topic sent to, while configuration and client
				// id still use the default topic name.
				String overriddenHbTopic = System.getProperty(HEARTBEAT_TOPIC, HEARTBEAT_TOPIC);
				Properties hbConfigFile = getConfigurationProperty(configkeys, HEARTBEAT_TOPIC, prop, "heartbeat");
				heartbeatProducer = useNewKafkaApi ? new NewKafkaLogMonProducer(overriddenHbTopic, hbConfigFile)
						: new LogMonProducer(overriddenHbTopic, hbConfigFile);

				String overriddenRawLogTopic = System.getProperty(RAWLOG_TOPIC, RAWLOG_TOPIC);
				Properties rawConfigFile = getConfigurationProperty(configkeys, RAWLOG_TOPIC, prop, "rawlog");
				rawlogProducer = useNewKafkaApi ? new NewKafkaLogMonProducer(overriddenRawLogTopic, rawConfigFile)
						: new LogMonProducer(overriddenRawLogTopic, rawConfigFile);

				String overriddenErrorTopic = System.getProperty(ERROR_TOPIC, ERROR_TOPIC);
				Properties exceptionConfigFile = getConfigurationProperty(configkeys, ERROR_TOPIC, prop, "error");
				exceptionProducer = useNewKafkaApi ? new NewKafkaLogMonProducer(overriddenErrorTopic, exceptionConfigFile)
						: new LogMonProducer(overriddenErrorTopic, exceptionConfigFile);

				String overriddenEventTopic = System.getProperty(EVENT_TOPIC, EVENT_TOPIC);
				Properties eventConfigFile = getConfigurationProperty(configkeys, EVENT_TOPIC, prop, "event");
				eventProducer = useNewKafkaApi ? new NewKafkaLogMonProducer(overriddenEventTopic, eventConfigFile)
						: new LogMonProducer(overriddenEventTopic, eventConfigFile);

				// Heart Beat Producer with named daemon threads.
				heartBeatScheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						// The counter persists across re-initializations, so names keep
						// increasing, e.g. "LogMonKafkaTransport-1", then "-2". Daemon threads do
						// not keep the JVM alive.
						int value = thCount.incrementAndGet();
						Thread t = new Thread(r, LogMonKafkaTransport.class.getSimpleName() + "-" + value);
						t.setDaemon(true);
						return t;

					}
				});
				// First run one minute after init, then every minute, with ONE_MINUTE read as
				// milliseconds.
				heartBeatScheduler.scheduleAtFixedRate(new KafkaHeartBeatLogger(), TimerScheduler.ONE_MINUTE,
						TimerScheduler.ONE_MINUTE, TimeUnit.MILLISECONDS);

				Kafka_0_8_1_1_Log4jHack.init();
				// The queue gets this object as its handler and calls handleEvent on its pool
				// threads.
				logMsgQueue = new ThreadPoolLogQueue(this);
				// Set last, so outputMessage accepts messages only once every producer and the
				// queue exist.
				isInitSuccess = true;
				close = false;
			} else {
				// isInitSuccess is left as it was, so messages keep being rejected.
				heartBeatScheduler = null;
				InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_INIT,
						"Kafka Transport Initialization FAILED due to unreachable {0} broker list", brokerList);
			}

		} else {
			heartBeatScheduler = null;
			InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_INIT,
					"Kafka Transport Initialization FAILED because property is null or empty");
		}

	}

	/**
	 * Sends heartbeat and metric messages directly, queues the others for
	 * {@link #handleEvent(LogMessageSerializer)}.
	 *
	 * @param serializer : LogMessageSerializer
	 */
	@Override
	public void outputMessage(LogMessageSerializer serializer) {
		if (!close) {
			// Before a successful init, messages are dropped without logging.
			if (!isInitSuccess) {
				return;
			}

			LogMessageBuilder builder = serializer.getBuilder();
			if (builder.getMsg().getHdr() == null) {
				return;
			}
			MessageType type = builder.getMsg().getHdr().getMsgType();
			// Heartbeat and metric messages bypass the queue and are sent on the caller's thread;
			// all other types are queued.
			if (type == MessageType.HB || type == MessageType.ME)
				handleEvent(serializer);
			else
				logMsgQueue.enque(serializer);
		} else {
			InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_SHUTDOWN_ERROR,
					"Failed to enqueue a message due to Kafka Trasport shutdown in progress or already shutdown. The message is drooped. Calling thread \"{0}\"",
					Thread.currentThread().getName());
		}
	}

	/**
	 * Prefix handed to ThreadPoolLogQueue through the handler interface.
	 */
	@Override
	public String getThreadNamePrefix() {
		return "LOGMON PooledKafkaTxExecutorThread-";
	}

	/**
	 * Called by {@link ThreadPoolLogQueue} from thread pool to send this message
	 * async way.
	 */
	@Override
	public void handleEvent(LogMessageSerializer serializer) {
		// Queued messages can run after close() has reset isInitSuccess; they are dropped here.
		if (!isInitSuccess) {
			return;
		}
		if (serializer.getBuilder().isThrottled()) {
			return;
		}
		
		// Evaluated once per message before any send. A quota of zero or less turns limiting off,
		// e.g. with quota 0 this is always false and the counter just goes negative.
		boolean exceededQuota=volumeTotalInMinute.get()<=0 && GlobalLogMonContext.INSTANCE.getPerMinutebandwidthQuota()>0;
		LogMessageBuilder builder = serializer.getBuilder();
		// Serialized once and reused for both the typed topic and the raw log topic.
		String message = serializer.getOutputAsString();

		if (builder.getMsg().getHdr() != null) {

			MessageType type = builder.getMsg().getHdr().getMsgType();
			if (builder.isHbTopicEnabled() && (type == MessageType.HB || type == MessageType.ME)) {
				// Heartbeat and metric sends are never quota-limited but still use up the budget.
				// The length counts characters, not encoded bytes.
				volumeTotalInMinute.addAndGet(-message.length());
				heartbeatProducer.send(null, message);
			} else if (builder.isMetricTopicEnabled() && (type == MessageType.V1EVENT || type == MessageType.AU)) {
				if(exceededQuota)
				{
					ThrottlingHeartbeatGenerator.messageDroppedByQuotaLimit(serializer);	
				}
				else
				{
					volumeTotalInMinute.addAndGet(-message.length());
					eventProducer.send(null, message);
				}
			} else if (builder.isErrorTopicEnabled() && type == MessageType.ER) {
				if(exceededQuota)
				{
					ThrottlingHeartbeatGenerator.messageDroppedByQuotaLimit(serializer);	
				}
				else
				{
					volumeTotalInMinute.addAndGet(-message.length());
					exceptionProducer.send(null, message);
				}
			}
		}
		// Independent of the header, so one message can go to both a typed topic and the raw log
		// topic. For example, a 200-character ER message with both enabled debits 400, and when
		// over quota it is reported as dropped twice.
		if (builder.isRawLogTopicEnabled()) {
			if(exceededQuota)
			{
				ThrottlingHeartbeatGenerator.messageDroppedByQuotaLimit(serializer);	
			}
			else
			{
				volumeTotalInMinute.addAndGet(-message.length());
				rawlogProducer.send(null, message);
			}
		}
	}
	
	 /**
	  * Null unless initialize() succeeded.
	  */
	 public  ThreadPoolLogQueue getLogMessageQueue() {
	        return logMsgQueue;
	    }
	@Override
	protected void finalize() throws Throwable {
		// Last-resort close for an instance still live when collected; the thread-local cleanup
		// runs even if close() throws.
		if (isInitSuccess && !close) {
			try {
				InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_CLEAN_UP_ERROR,
						"Kafka Trasport intance was not cleaned-up properly to had to do this in finalize().");
				close();
			} finally {

				InternalLogger.cleanupThreadLocal();
			}
		}
		super.finalize();
	}

	/**
	 * Broker list are reachable.
	 *
	 * @param brokerList brokerList
	 * @return true, if successful
	 */
	private boolean isBrokerListReachable(String brokerList) {
		// Returns true at the first broker that accepts a TCP connection within the timeout.
		// Entries that do not split into exactly host and port are skipped without error.
		List<Object[]> errors = new ArrayList<>();
		boolean result = false;
		if (brokerList != null) {
			String[] brokers = brokerList.trim().split(",");

			final Pattern pattern = Pattern.compile(":");
			for (String broker : brokers) {
				final String hostAndPort[] = pattern.split(broker);
				if (hostAndPort.length == 2) {
					// The socket is only a probe and is closed by try-with-resources as soon as
					// the check is done.
					try (Socket socket = new Socket();) {// Verify the broker before the producer connects to it.
						// setSoTimeout limits reads only; the connect timeout is passed separately
						// to connect().
						socket.setSoTimeout(SOCKET_CONNECT_TIMEOUT);
						InetSocketAddress socketAddress = new InetSocketAddress(hostAndPort[0],
								Integer.parseInt(hostAndPort[1]));
						socket.connect(socketAddress, SOCKET_CONNECT_TIMEOUT);
						if (socket.isConnected()) {
							result = true;
							break;
						}
					} catch (Throwable th) {
						// Catching Throwable also covers a non-numeric port
						// (NumberFormatException) and unresolvable hosts.
						errors.add(new Object[] { broker, th });
					}
				}
			}
		}
		// Errors are logged only when no broker was reachable.
		if (!result) {
			// Log reachability errors only if we could not reach any of the broker servers.
			for (Object[] broker_exc : errors) {
				InternalLogger.error(InternalLogger.TRANSPORT_KAFKA_CONNECT, "Could not connect to {0}", broker_exc[0], broker_exc[1]);
			}

		}

		return result;
	}

	@Override
	public OutputStream getOutputStream() {
		// This transport writes through its producers, not through a stream.
		return null;
	}

	@Override
	public synchronized void shutdown() {
		close();
	}

	public synchronized void close() {
		// A no-op if never initialized or already closed.
		if (!isInitSuccess || close) {
			return;
		}

		try {
			try {
				// Set first so outputMessage rejects new messages while shutdown proceeds.
				close = true;// No message should go into queue once close method called.
				if (heartBeatScheduler != null) {
					heartBeatScheduler.shutdown();
					try {
						// Waits up to two seconds for a running heartbeat task, then forces
						// termination.
						heartBeatScheduler.awaitTermination(2, TimeUnit.SECONDS);
						heartBeatScheduler.shutdownNow();
					} catch (InterruptedException e) {
						InternalLogger.error(InternalLogger.SHUTDOWN_ERROR,
								"ERROR Unexpected Interupt During Kafka Shutdown HeartBeat shutdown", e);
					}
				}
			} catch (Throwable t) {
				InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "ERROR Kafka Trasport Shutdown HeartBeat shutdown", t);
			}

			if (logMsgQueue != null) {
				// Stopped before the producers are closed because its pool threads call
				// handleEvent, which sends through them.
				logMsgQueue.shutDown();
			}
			/* Close each kafka client */
			for (ILogMonProducer producer : new ILogMonProducer[] { eventProducer, exceptionProducer,
					rawlogProducer, heartbeatProducer }) {
				// Each close is guarded separately so one failing producer does not prevent the
				// others from closing.
				try {
					if (producer != null) {
						producer.close();
					}
				} catch (Throwable th) {
					InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "ERROR During Application Shutdown", th);
				}
			}
		} finally {

			try {
				// Only the older producer type triggers shutdown of the default Metrics registry.
				if (heartbeatProducer != null && heartbeatProducer instanceof LogMonProducer) {
					Metrics.defaultRegistry().shutdown();// Shutdown default metric registry to
															// avoid timer leak.
				}
			} catch (Throwable e) {
				InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "ERROR Kafka Old Producer Metric Shutdown", e);
			}

			// In the finally block so the transport counts as uninitialized even after a failed
			// shutdown, which lets initialize() rebuild it.
			isInitSuccess = false;
		}

	}

	/**
	 * Resets the per minute volume counter to the bandwidth quota.
	 */
	public void resetVolumeTotalCounter() {
		// Replaces the counter object rather than setting it; handleEvent reads the field on each
		// debit, so later debits use the new counter.
		volumeTotalInMinute = new AtomicLong(GlobalLogMonContext.INSTANCE.getPerMinutebandwidthQuota());
	}

	/**
	 * Periodic logger of Kafka producer stats.
	 */
	class KafkaHeartBeatLogger implements Runnable {

		/**
		 * Kafka heart beat logger Collect the topic level stats and put at map and will
		 * be sent out. Now we are sendingout the logmon.heartbeat also, if needed it
		 * can be excluded.
		 */
		@Override
		public void run() {
			ILogMonProducer[] producers = new ILogMonProducer[] { eventProducer, exceptionProducer, rawlogProducer,
					heartbeatProducer };
			// Refilling here makes the quota period the same as the heartbeat period.
			resetVolumeTotalCounter();
			DecimalFormat twoDForm = new DecimalFormat("#0.00");
			for (ILogMonProducer producer : producers) {
				if (producer != null) {
					Map<String, String> stats = producer.getTopicStats();
					if (stats != null) {
						// Returns the counts gathered since the previous run and starts a new
						// period; it is skipped for producers whose stats map is null.
						LogMonTopicStats logmonStats = producer.resetAndGetLogmonStatus();
						// Logmon logging
						
						stats.put("logmonMessageCount", logmonStats.getMessageCount().toString());
						stats.put("logmonMessageSize", logmonStats.getMessageSize().toString());
						stats.put("logmondropMessageCount", logmonStats.getDropMessagesCounter().toString());
						if (logmonStats.getMessageCount().get() == 0) {// this avoids divide by zero
							stats.put("logmonAvgMsgBytes", "0");
						} else {
							// For example, 1500 characters over 3 messages gives "500.00".
							stats.put("logmonAvgMsgBytes", twoDForm.format(logmonStats.getMessageSize().doubleValue()
									/ (logmonStats.getMessageCount().get())));
						}

						HeartBeatLogger.logHeartBeat("Kafka", "Kafka-Producer", producer.getTopic(), stats);
					}
				}
			}

		}

	}

	/**
	 * Set only when the broker list was resolved from the dataCenter system property.
	 */
	public String getKafkaDC() {
		return kafkaDC;
	}

	public String getKafkaBrokerList() {
		return kafkaBrokerList;
	}

	public boolean isBrokerReachable() {
		// Null before any reachability check, which reads as false.
		return isBrokerReachable == null ? false : isBrokerReachable.booleanValue();
	}

	public boolean isInitSuccess() {
		return isInitSuccess;
	}

	public boolean isClose() {
		return close;
	}

	
}
