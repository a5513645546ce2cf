/*
 * Starts the library through AppServletContextListener inside an embedded Tomcat, with the stubs
 * ConfigServer serving a logmon.properties that turns the debug servlet on. The test checks the
 * init strategy, the HTML and JSON pages of /admin/logmon, a Tomcat request heartbeat and one
 * statistics run. It then switches the servlet off through the server and waits for a 404. Once
 * Tomcat is stopped, the TimerScheduler must no longer be running, so stopping the web context
 * also stops the library's timers.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.logging.client.heartbeat.StaticDataScheduler;
import com.miroro.platform.logging.client.heartbeat.TomcatHeartbeatGenerator;
import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.initalizer.listener.AppServletContextListener;
import com.miroro.platform.logmonimpl.context.initalizer.strategies.ContextInitializerStrategyEnum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

import stubs.ConfigServer;

public class WebAppTest {

    private static void write(File data, String path, String text) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only opens the connection; the request is sent when the response code or the body is first
     * read.
     */
    private static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Fails unless the status is 200. The \A delimiter matches only at the start of input, so next
     * returns the whole body as one token; an empty body makes next throw NoSuchElementException.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    @Test
    public void listenerStartsTheLibraryServesTheDebugServletAndStopsIt() throws Exception {
        File data = Files.createTempDirectory("scm-data").toFile();
        write(data, "scm-app/scm.properties", "scm.change.polling.frequency=1\n");
        String logmon = "com.miroro.platform.logging.logfile.path=target/logmon/webapp.log\n";
        write(data, "webapp/logmon.properties", logmon + "com.miroro.platform.logging.debugServlet.enabled=true\n");
        ConfigServer server = new ConfigServer(0, data);
        TimerScheduler.ONE_MINUTE = 300;
        File log = LogFileSupport.start("webapp");
        System.setProperty("scm.server.access.enabled", "true");
        System.setProperty("scm.server.url", "http://127.0.0.1:" + server.getPort());

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        // The listener is added by class name, so Tomcat creates it and calls it when the context
        // starts.
        tomcat.addContext("", null).addApplicationListener(AppServletContextListener.class.getName());
        tomcat.start();
        try {
            // The connector's real port is read back because port 0 was requested.
            String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/admin/logmon";
            assertEquals(ContextInitializerStrategyEnum.WAR_WEB_APP, GlobalLogMonContext.INSTANCE.getInitializedBy());
            assertTrue(body(get(base)).contains("<h1>Logmon Configuration</h1>"));
            String json = body(get(base + "?format=json"));
            assertTrue(json, json.contains("\"Logmon Runtime flags\""));
            assertTrue(json, json.contains("webapp"));

            // The heartbeat is generated directly instead of waiting for a timer, and the helper
            // then waits for its REQUEST line, whose field 20 carries the counters.
            new TomcatHeartbeatGenerator().generate();
            String[] heartbeat = LogFileSupport.line(log, "\tTOMCAT\t-\tREQUEST\t");
            assertTrue(heartbeat[20], heartbeat[20].contains("requestCount="));
            // One statistics collection is run by hand, and the scheduler is closed right after.
            StaticDataScheduler scheduler = new StaticDataScheduler();
            scheduler.tomcatStatisticsCollector();
            scheduler.close();

            write(data, "webapp/logmon.properties", logmon + "com.miroro.platform.logging.debugServlet.enabled=false\n");
            long deadline = System.currentTimeMillis() + 15000;
            // A fresh connection is opened on each try, because an HttpURLConnection sends its
            // request only once. Polling stops at a 404 or after 15 seconds.
            while (get(base).getResponseCode() != 404 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(404, get(base).getResponseCode());
        } finally {
            tomcat.stop();
            server.stop();
        }
        // This check sits after the finally block, so it runs only when the body passed.
        assertFalse(TimerScheduler.INSTANCE.isRunning());
    }
}
