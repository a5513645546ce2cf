package com.miroro.platform.logmonimpl;

import com.miroro.platform.logging.client.heartbeat.ThrottlingHeartbeatGenerator;
import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;
import com.miroro.platform.logmonimpl.serde.LogMessageSerializer;
import com.miroro.platform.logmonimpl.transport.LogMessageTransport;

/**
 * This class will encapsulate a log manager that will have zero construction
 * and act as a pure dispatch point for log messages.
 */
public class LogManager {

    /**
     * Static dispatch, so no instance is needed. The steps run in a fixed order: count, init
     * check, sampling, serialize, output.
     */
    public static final void handleLogging(final LogMessageBuilder builder) {

        // Count every incoming message
        ThrottlingHeartbeatGenerator.messageReceived();
        // Counting comes before any drop, so the received count includes messages later dropped by
        // init or by sampling.
        if (!GlobalLogMonContext.INSTANCE.isInitialized()) {
            // Drop if context is not initialized
            ThrottlingHeartbeatGenerator.messageDroppedByInit();
            return;
        }

        // Apply the sampling policy.
        if (!builder.isSampled()) {
            ThrottlingHeartbeatGenerator.messageDroppedBySampling();
            return;
        }

        // Ask the context factory to give out serialization-default log transport
        final LogMessageTransport transport =
                LogMonStaticFactory.getLogMonContextFactory().getMessageTransport();

        // Ask the context facture to give out a targetted serializer
        final LogMessageSerializer ser = LogMonStaticFactory.getLogMonContextFactory().
                createMessageSerializer(builder,transport);

        // Serialization must finish before output, since the transport is handed the serializer
        // rather than the builder.
        ser.serializeMessage();
        transport.outputMessage(ser);

    }
}
