/*
 * Unit checks of message rules with no log file: transaction sampling, escaping and column layout
 * per message type, copying a correlation id, and the text of internal messages. Messages are
 * built with LogMessageBuilder and turned into tab-separated text with LogMonV1TextSerializer.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.logmonimpl.builder.LogMessageBuilder;
import com.miroro.platform.logmonimpl.builder.impl.GUIDObj;
import com.miroro.platform.logmonimpl.context.CorrelationID;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.serde.LogMonV1TextSerializer;

import org.junit.Test;

public class LogRulesTest {

    private static String[] serialize(LogMessageBuilder builder) {
        LogMonV1TextSerializer serializer = new LogMonV1TextSerializer(builder);
        serializer.serializeMessage();
        // Limit -1 keeps trailing empty columns, so the column indexes stay fixed.
        return serializer.getOutputAsString().split("\t", -1);
    }

    @Test
    public void samplingKeepsOrDropsWholeTransactions() {
        LogMessageBuilder outside = new LogMessageBuilder();
        LogMessageBuilder kept = new LogMessageBuilder();
        // Only the third GUID part differs between kept and dropped: 0x5000 is 20480 and 0x3ff000
        // is 4190208.
        kept.getMsg().getHdr().setTopTxID(new GUIDObj(1L, 1L, 0x5000L));
        LogMessageBuilder dropped = new LogMessageBuilder();
        dropped.getMsg().getHdr().setTopTxID(new GUIDObj(1L, 1L, 0x3ff000L));

        assertTrue(dropped.isSampled());
        // 8 << 12 is 0x8000, that is 32768. With this rate the test expects the id ending 0x5000
        // to be kept and the one ending 0x3ff000 to be dropped, while a message with no top
        // transaction id stays sampled. Before the rate was set, even the dropped one was sampled.
        GlobalLogMonContext.INSTANCE.setSamplingRate(8 << 12);
        assertTrue(outside.isSampled());
        assertTrue(kept.isSampled());
        assertFalse(dropped.isSampled());
    }

    @Test
    public void serializerEscapesAndChoosesColumnsPerType() {
        LogMessageBuilder event = new LogMessageBuilder();
        event.setV1Event();
        event.setV1Fields("CLICK", null, "ui", "a=b,\tc");
        event.buildMessageContext();
        String[] eventColumns = serialize(event);
        assertEquals(21, eventColumns.length);
        assertEquals("EVENT", eventColumns[14]);
        assertEquals("CLICK", eventColumns[15]);
        // In the event payload "=" and "," stay as they are, but the tab becomes \t, so the column
        // split still works.
        assertEquals("a=b,\\tc", eventColumns[20]);

        LogMessageBuilder error = new LogMessageBuilder();
        error.setSeverityError();
        error.setLogId("x=1,y", 0);
        error.build(new Object[] { LogVar.with("k", "v\nw") });
        String[] errorColumns = serialize(error);
        assertEquals("ERROR", errorColumns[15]);
        assertEquals("-", errorColumns[5]);
        // In applog.msg "=" and "," are escaped as \= and \,, and the newline in the variable
        // becomes \n.
        assertEquals("applog.msg=x\\=1\\,y,k=v\\nw", errorColumns[20]);

        // The second constructor argument is expected at the end of column 0.
        LogMessageBuilder heartbeat = new LogMessageBuilder(0, "V1");
        heartbeat.setV1Heartbeat();
        heartbeat.setV1Fields("JVM", "HEAP", "HEAP", null);
        heartbeat.build(new Object[] { "used=", 5 });
        String[] heartbeatColumns = serialize(heartbeat);
        assertTrue(heartbeatColumns[0].endsWith("V1"));
        assertEquals("HB", heartbeatColumns[14]);
        assertEquals("JVM", heartbeatColumns[15]);
        assertEquals("used=5", heartbeatColumns[20]);
    }

    @Test
    public void copiedCorrelationIdKeepsItsIds() {
        CorrelationID parsed = new CorrelationID("r1,s1,abc-1-1000,abc-1-1001");
        // The assertions show r1 as the request id and s1 as the session id. A copy made with a
        // null second argument must keep them along with both transaction ids.
        CorrelationID copy = new CorrelationID(parsed, null);
        assertEquals(parsed.getTxID(), copy.getTxID());
        assertEquals(parsed.getTopTxID(), copy.getTopTxID());
        assertEquals("s1", copy.getSessionID());
        assertEquals("r1", copy.getRequestID());
    }

    @Test
    public void internalMessagesKeepTheTraceAsText() {
        // OUTPUT_STACK_TRACE is a static switch, so it is reset in finally and later tests do not
        // print traces.
        InternalLogger.OUTPUT_STACK_TRACE = true;
        try {
            String text = InternalLogger.formatMessage(InternalLogger.POST_INIT_ERROR, "Unable to use {0}", "x.log",
                    new IllegalStateException("bad {'"));
            // The braces and quote in the exception message come out literally. After the first
            // real line break, the trace is kept on one line with its newlines escaped as \n.
            assertTrue(text, text.startsWith("[Unable to use x.log] [java.lang.IllegalStateException: bad {']\n"));
            assertTrue(text, text.contains("\njava.lang.IllegalStateException: bad {'\\n"));
        } finally {
            InternalLogger.OUTPUT_STACK_TRACE = false;
        }
    }
}
