/*
 * Starts embedded Tomcat and wires the configuration client and the logging library into one web
 * context, printing the configuration it reads on the way. System properties are defaulted first,
 * then the "greetings" configuration is read twice: once as raw properties and once as the
 * annotated bean. A change listener is registered next. Tomcat is then built with the
 * introspection servlet, the listeners and a Spring context, and is started. Heartbeats begin, and
 * the main thread blocks until the server stops.
 */
package example;

import com.miroro.platform.logging.client.heartbeat.StaticDataScheduler;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.logmonimpl.context.initalizer.listener.AppServletContextListener;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.ConfigType;
import com.miroro.platform.scm.client.SCMFactory;
import com.miroro.platform.scm.client.annotation.CCMConfiguration;
import com.miroro.platform.scm.client.api.SCM;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.listener.ChangeListenerAdapter;
import com.miroro.platform.scm.client.listener.ChangeLog;
import com.miroro.platform.scm.client.telemetry.IntrospectionServlet;
import com.miroro.platform.services.scm.framework.async.AsyncBatchExecutorShutdownListener;

import java.io.File;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * A web application in embedded Tomcat that reads its configuration from the configuration server
 * (the stand-in of stubs/ on 127.0.0.1:8090, see README.md), serves the introspection servlet at
 * /ccmconfigs and prints every change it is told about. It also runs the logging library (listener,
 * Spring bridge, debug servlet at /admin/logmon, Tomcat heartbeats), which logs to the file its
 * logmon configuration names. Argument: the HTTP port (default 8080).
 */
public final class WebExample {

    /** Bound to the "greetings" configuration. */
    @CCMConfiguration(configName = "greetings")
    public static class Greetings {
        /**
         * Read directly by main after the bean is obtained at the ConfigType.SIMPLE lookup; both
         * stay null if nothing fills them.
         */
        String message;
        String language;
    }

    public static void main(String[] args) throws Exception {
        // Each default yields to a value already given with -D. All of them are set before
        // SCMFactory.getSCM() is first called.
        setDefault("com.miroro.platform.config.runOnEnv", "dev");
        setDefault("com.miroro.platform.config.appName", "example-app");
        setDefault("com.miroro.platform.config.appVersion", "1.0");
        setDefault("com.miroro.platform.config.runOnCloud", "c1");
        setDefault("com.miroro.platform.config.runOnNode", "node1");
        setDefault("com.miroro.platform.config.runOnDataCenter", "dc1");
        // Resolved against the working directory at startup, so running from another directory
        // moves the scm root.
        setDefault("scm.root.dir", new File("target/scm").getAbsolutePath());

        SCM scm = SCMFactory.getSCM();
        // The same configuration is read twice: as a properties snapshot here and as the bound
        // bean two lines below.
        Configuration greetings = scm.getConfiguration("greetings");
        System.out.println("greetings: " + greetings.getPropertiesSnapshot());
        Greetings bean = scm.getConfiguration(Greetings.class, ConfigType.SIMPLE);
        System.out.println("bean: message=" + bean.message + ", language=" + bean.language);
        // Registered only after the first reads, so it prints later changes as one line per
        // ChangeLog entry, with the old and new values.
        greetings.addConfigurationListener(new ChangeListenerAdapter() {
            @Override
            public void configurationChanged(String configName, List<ChangeLog> changes, Context context) {
                for (ChangeLog change : changes) {
                    System.out.println("change in " + configName + ": " + change.getChangeType() + " "
                            + change.getKey() + " " + change.getOldValue() + " -> " + change.getNewValue());
                }
            }
        });

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        // A non-numeric first argument makes Integer.parseInt throw NumberFormatException before
        // Tomcat starts.
        tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // Called for its side effect of creating the default connector on the port set above.
        tomcat.getConnector();
        // Empty path makes this the root context. The null document base means no static files are
        // served.
        org.apache.catalina.Context web = tomcat.addContext("", null);
        // Lets the context load the listener classes named by string below from the application's
        // class path.
        web.setParentClassLoader(WebExample.class.getClassLoader());
        Tomcat.addServlet(web, "introspection", new IntrospectionServlet());
        web.addServletMappingDecoded("/ccmconfigs/*", "introspection");
        web.addApplicationListener(AsyncBatchExecutorShutdownListener.class.getName());
        // the logging library: its listener (as a web.xml would declare it) and the Spring bridge
        web.addApplicationListener(AppServletContextListener.class.getName());
        final AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.scan("com.miroro.platform.logmonimpl.context.spring", "com.miroro.platform.services.soari.e2e.resource");
        // The Spring context is built before Tomcat starts. This initializer adds the
        // ContextLoaderListener at context startup, which then refreshes the scanned context.
        web.addServletContainerInitializer(
                (classes, servletContext) -> servletContext.addListener(new ContextLoaderListener(spring)), null);
        tomcat.start();
        // Started only after tomcat.start(), once the server and its connector are running.
        new StaticDataScheduler().tomcatStatisticsCollector();
        Logger.Factory.getLogger(WebExample.class).info("web example started", LogVar.with("greetings", greetings.getKeys()));
        // Reads the port back from the connector, so with port 0 the printed port is the one
        // actually bound.
        System.out.println("serving http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ccmconfigs and /admin/logmon");
        // Blocks the main thread until the server receives its shutdown command.
        tomcat.getServer().await();
    }

    /**
     * Writes the property only when it is unset, so an empty string already set is kept.
     */
    private static void setDefault(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }
}
