/*
 * Emits V1-format reference, event, heartbeat, metric and audit messages through the logmon
 * builder, without any level checks. Each public method gets a builder from LogMonStaticFactory
 * and returns early if logging is disabled. It then marks the message kind, fills the fields and
 * context, and passes the values to _log. _log builds the values and may copy event and audit
 * messages to the textual logger. It hands the builder to LogManager unless logging is off or the
 * builder reports a silent transaction start.
 */
package com.miroro.platform.logmonimpl.facade;

import com.miroro.platform.logmonimpl.LogConstants;
import com.miroro.platform.logmonimpl.LogManager;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;

public class V1LoggerImpl {
	/**
	 * Shared class-level helper passed to the textual logger as the source of every message forked
	 * from _log.
	 */
	private static BaseLoggerImpl s_channelFactory = new BaseLoggerImpl(V1LoggerImpl.class);

    public static void v1RefLogger(final String originGUID) {
    	LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
    	if (builder.isLoggingDisabled()) {
    		return;
    	}

    	builder.setV1TRef();
    	builder.buildTxContext();
    	builder.setV1Msg(originGUID);
    	// An empty values array, so build runs with no values and the message carries only the
    	// origin GUID and the context.
    	_log(builder, new Object [0], null, false);
    }

    /**
     * @param messageSubType
     * @param direction
     * @param category
     * @param group
     * @param resource
     * @param values
     */
    public static void v1eventLogger(final String messageSubType, final String direction, final String category, final String group,
            final String resource, final Object... values) {

    	LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();

    	if (builder.isLoggingDisabled()) {
    		return;
    	}

    	builder.setV1Event();
    	builder.setV1Fields(messageSubType, category, group, resource);
    	builder.buildTxContext();
    	builder.setV1Msg(resource);

    	// doConsole is true only for event and audit messages, which makes them the only ones that
    	// can be copied to the textual logger.
    	_log(builder, values, null, true);
    }

    public static void v1heartBeatLogger(final String eventCategory, final String severity, final String group, final Object... values) {
        // Uses the current time as the location timestamp.
        v1heartBeatLogger(System.currentTimeMillis(), eventCategory, severity, group, values);
    }

    public static void v1heartBeatLogger(final long locationTimeStamp, final String eventCategory, final String severity,
            final String group, final Object... values) {

    	// Heartbeats are stamped with this library's own version signature, while v1MetricLogger
    	// takes the signature from its caller.
    	LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder(locationTimeStamp, LogConstants.ARTIFACT_VERSION_SIGNATURE);

    	if (builder.isLoggingDisabled()) {
    		return;
    	}

    	builder.setV1Heartbeat();
    	builder.setV1Fields(eventCategory, severity, group, null);
    	// Heartbeat and metric messages build the message context instead of the transaction
    	// context used for reference, event and audit messages.
    	builder.buildMessageContext();

    	_log(builder, values, null, false);
    }

    public static void v1MetricLogger(final long locationTimeStamp, final String clientVersionSignature,
            final String eventCategory, final String severity, final String group,
            final String origin, final Object... values) {

    	LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder(locationTimeStamp, clientVersionSignature);

    	if (builder.isLoggingDisabled()) {
    		return;
    	}

    	builder.setV1Metric();
    	builder.setV1Fields(eventCategory, severity, group, null);

    	builder.buildMessageContext();
    	builder.setV1Msg(origin);

    	_log(builder, values, null, false);
    }

	public static void v1auditLogger(final String eventCategory, final String severity, final String eventName, final Object... values) {
  	LogMessageBuilder builder = LogMonStaticFactory.getLogMonContextFactory().createMessageBuilder();
  	if (builder.isLoggingDisabled()) {
  		return;
  	}

  	builder.setV1Audit();
  	// Here severity goes in the third position and eventName in the fourth, whereas heartbeat and
  	// metric pass severity second and group third.
  	builder.setV1Fields(eventCategory, null, severity, eventName);
  	builder.buildTxContext();

  	_log(builder, values, null, true);
    }


	/**
	 * additionalValues is null for every caller here, so only values is built; a null values array
	 * skips building entirely.
	 */
	private static void _log(final LogMessageBuilder builder, final Object [] values, final Object [] additionalValues, boolean doConsole) {
	  	if (values != null) {
	    	builder.build(values);
	  	}

	  	if (additionalValues != null) {
	    	builder.build(additionalValues);
	  	}

	  	if ((doConsole && builder.isTextualLoggingEnabled())) {
	    	// Forking happens before the enabled and silent-start checks, so a console copy can be
	    	// written even when the message is not passed on.
	    	builder.forkToTextualLogger(false, s_channelFactory);
	  	}

	  	if (!builder.isLoggingEnabled()) {
		  	return;
	  	}

	  	// A silent transaction start is not passed to LogManager.
	  	if (builder.isSilentTxStart()) {
	  		return;
	  	}

 		LogManager.handleLogging(builder);
 	}
}
