/*
 * Serves configuration files from a temporary folder through the stubs ConfigServer and points the
 * library at it with system properties. It checks that the sampling, bandwidth and throttling
 * settings are read at start. It then rewrites the application's logmon.properties and waits until
 * the polled change turns info logging off, checking that info lines stop while warn lines are
 * still written.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import stubs.ConfigServer;

public class SettingsTest {

    /**
     * Writes the text as UTF-8 under the data folder, creating parent folders first so nested
     * paths such as settingsapp/logmon.properties can be written.
     */
    private static void write(File data, String path, String text) throws Exception {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void settingsComeFromTheConfigurationServerAndAreReread() throws Exception {
        File data = Files.createTempDirectory("scm-data").toFile();
        // A polling frequency of 1 keeps the client checking the server often enough for the later
        // edit to be seen within the wait below.
        write(data, "scm-app/scm.properties", "scm.change.polling.frequency=1\n");
        String logmon = "com.miroro.platform.logging.logfile.path=target/logmon/settingsapp.log\n";
        write(data, "settingsapp/logmon.properties", logmon);
        // Level 0 turns a throttling category off and a non-zero level turns it on, as the HB,
        // OTHER and TN asserts below show.
        write(data, "platform-logging-client/throttling.properties", "level.HB=0\nlevel.TN-ERROR=100\n"
                + "level.OTHER=0\ncom.miroro.platform.logging.bandwidthquota=5000\n"
                + "com.miroro.platform.logging.samplingrate=512\n");
        // Port 0 lets the server take any free port; getPort reports the one chosen.
        ConfigServer server = new ConfigServer(0, data);
        try {
            TimerScheduler.ONE_MINUTE = 300;
            File log = LogFileSupport.start("settingsapp");
            System.setProperty("scm.server.access.enabled", "true");
            System.setProperty("scm.server.url", "http://127.0.0.1:" + server.getPort());
            LogFileSupport.identify("settingsapp");
            Logger logger = Logger.Factory.getLogger(SettingsTest.class);
            GlobalLogMonContext context = GlobalLogMonContext.INSTANCE;
            logger.info("info while enabled");
            // Waiting for this line first makes sure the library has started and read its settings
            // before they are asserted.
            LogFileSupport.line(log, "info while enabled");

            // The sampling rate of 512 from the file is held shifted left by 12 bits: 512 << 12 =
            // 2097152.
            assertEquals(512L << 12, context.getSamplingRate());
            assertEquals(5000, context.getPerMinutebandwidthQuota());
            assertTrue(context.isTNThrottlingEnabled());
            assertFalse(context.isHBThrottlingEnabled());
            assertFalse(context.isOthersThrottlingEnabled());

            write(data, "settingsapp/logmon.properties", logmon + "com.miroro.platform.logging.info.enabled=false\n");
            // Polls every 100 ms for up to 15 seconds. The assert after the loop fails if the
            // change was not picked up in time.
            long deadline = System.currentTimeMillis() + 15000;
            while (context.isInfoEnabled() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertFalse(context.isInfoEnabled());
            logger.info("info while disabled");
            logger.warn("warn still written");
            // The warn line is awaited first, so the check that the info line is absent runs after
            // output from the later call has reached the file.
            LogFileSupport.line(log, "warn still written");
            assertFalse(LogFileSupport.lines(log).toString().contains("info while disabled"));
        } finally {
            // Stopped in finally so a failed assert does not leave the server running.
            server.stop();
        }
    }
}
