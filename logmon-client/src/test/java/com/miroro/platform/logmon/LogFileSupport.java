package com.miroro.platform.logmon;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives the library an identity and a log file, and reads the lines it writes.
 */
final class LogFileSupport {

    private LogFileSupport() {
    }

    /**
     * The configuration client reads environmentConfig/{app}/logmon.properties from the classpath;
     * it names target/logmon/{app}.log as the log file.
     */
    static File start(String app) {
        System.setProperty("com.miroro.platform.config.runOnEnv", "dev");
        System.setProperty("com.miroro.platform.config.appName", app);
        System.setProperty("com.miroro.platform.config.appVersion", "1.0");
        System.setProperty("com.miroro.platform.config.runOnDataCenter", "dc1");
        System.setProperty("scm.server.access.enabled", "false");
        System.setProperty("scm.root.dir", new File("target/scm-" + app).getAbsolutePath());
        File log = new File("target/logmon/" + app + ".log");
        log.getParentFile().mkdirs();
        log.delete();
        return log;
    }

    static void identify(String app) {
        GlobalLogMonContext context = GlobalLogMonContext.INSTANCE;
        context.setAppId(app);
        context.setAppVersion("1.0");
        context.setDataCenter("dc1");
        context.setEnvironment("dev");
        context.setHostName("host1");
    }

    /**
     * Waits until a line containing the text is written (the file is flushed about once a second).
     */
    static String[] line(File log, String text) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (String line : lines(log)) {
                if (line.contains(text)) {
                    return line.split("\t", -1);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + text + " in " + lines(log));
    }

    static List<String> lines(File log) throws IOException {
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }
}
