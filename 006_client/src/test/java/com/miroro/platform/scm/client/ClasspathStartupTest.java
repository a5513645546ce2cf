package com.miroro.platform.scm.client;

import static org.junit.Assert.assertEquals;

import com.miroro.platform.scm.client.api.SCM;

import java.nio.file.Files;

import org.junit.Test;

public class ClasspathStartupTest {

    @Test
    public void clientStartsWithoutServerAndReadsTheClasspathStore() throws Exception {
        System.setProperty("com.miroro.platform.config.runOnEnv", "dev");
        System.setProperty("com.miroro.platform.config.appName", "classpath-app");
        System.setProperty("com.miroro.platform.config.appVersion", "1.0");
        System.setProperty("scm.server.access.enabled", "false");
        System.setProperty("scm.root.dir", Files.createTempDirectory("scm").toString());

        SCM scm = SCMFactory.getSCM();
        Configuration alpha = scm.getConfiguration("alpha");

        assertEquals("hello from the classpath", alpha.getString("greeting"));
        assertEquals(Integer.valueOf(5), alpha.getInteger("size"));
    }
}
