/*
 * Calls the main methods of four library classes one after another while System.out is captured in
 * a byte buffer, then checks chosen lines of the combined output. The line positions in the
 * asserts assume the mains run in exactly this order. The second and third printed lines are not
 * checked.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmonimpl.context.CorrelationID;
import com.miroro.platform.logmonimpl.context.DebugLoggingMap;
import com.miroro.platform.logmonimpl.context.initalizer.listener.LogMonDynamicServlet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainsTest {

    @Test
    public void smallMainsPrintWhatTheyPromise() throws Exception {
        // The real stream is kept so the finally block can put it back; without that, output from
        // later tests would go into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CorrelationID.main(new String[0]);
            DebugLoggingMap.main(new String[0]);
            TimerScheduler.main(new String[0]);
            LogMonDynamicServlet.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        assertEquals(String.valueOf(0xad6120b7L), lines[0]);
        assertEquals("com.wm.a1.b1.c2.D1", lines[1]);
        assertEquals("com.wm.a1", lines[4]);
        // The message argument shows the actual line when a startsWith or contains check fails.
        assertTrue(lines[5], lines[5].startsWith("GregorianCalendar.SECOND="));
        assertTrue(lines[6], lines[6].contains("\"oneOpsChannelEnabled\""));
    }
}
