/*
 * Builds an annotation-based Spring context over two scanned packages and hands it to a
 * ContextLoaderListener that an embedded Tomcat registers at startup, so the context is refreshed
 * with the real ServletContext. The test checks that both bridge beans exist and that the library
 * reports it was initialized as a WAR web app. It also checks that a logged warning carries the
 * application name.
 */
package com.miroro.platform.logmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.initalizer.strategies.ContextInitializerStrategyEnum;
import com.miroro.platform.logmonimpl.context.spring.ServletContextReaderComponent;
import com.miroro.platform.services.soari.e2e.resource.LogmonInitializer;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

public class SpringBridgeTest {

    @Test
    public void springHandsTheServletContextToTheBridgeBeans() throws Exception {
        File log = LogFileSupport.start("springapp");
        // The context is not refreshed here; ContextLoaderListener does that when Tomcat starts
        // the web context.
        AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
        spring.scan("com.miroro.platform.logmonimpl.context.spring", "com.miroro.platform.services.soari.e2e.resource");

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        // getConnector creates the connector so that start opens a listening port; port 0 lets the
        // system choose which.
        tomcat.getConnector();
        // A null docBase means no static files are served. The lambda is a
        // ServletContainerInitializer that adds the listener, and the null class set means it
        // handles no annotated types.
        tomcat.addContext("", null).addServletContainerInitializer(
                (classes, servletContext) -> servletContext.addListener(new ContextLoaderListener(spring)), null);
        tomcat.start();
        try {
            assertNotNull(spring.getBean(ServletContextReaderComponent.class));
            assertNotNull(spring.getBean(LogmonInitializer.class));
            assertEquals(ContextInitializerStrategyEnum.WAR_WEB_APP, GlobalLogMonContext.INSTANCE.getInitializedBy());
            Logger.Factory.getLogger(SpringBridgeTest.class).warn("spring started");
            // Field 9 of the logged line equals the name given to LogFileSupport.start.
            assertEquals("springapp", LogFileSupport.line(log, "spring started")[9]);
        } finally {
            tomcat.stop();
        }
    }
}
