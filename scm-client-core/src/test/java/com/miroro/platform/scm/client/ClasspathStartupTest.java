/*
 * Starts the SCM client with server access off and checks that it reads configuration from local
 * stores: an override folder set through scm.root.dir and a sandbox folder under user.home, merged
 * with values found elsewhere. It also checks that an unknown name gives null and that tooling
 * calls fail when tooling is not enabled.
 */
package com.miroro.platform.scm.client;

import static com.miroro.platform.scm.client.ScmServerTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miroro.platform.scm.client.api.SCM;

import java.io.File;

import org.junit.Test;

public class ClasspathStartupTest {

    @Test
    public void clientStartsWithoutServerAndReadsLocalStores() throws Exception {
        System.setProperty("com.miroro.platform.config.runOnEnv", "dev");
        System.setProperty("com.miroro.platform.config.appName", "classpath-app");
        System.setProperty("com.miroro.platform.config.appVersion", "1.0");
        System.setProperty("scm.server.access.enabled", "false");
        System.setProperty("scm.telemetry.enabled", "true");
        File root = new File(ScmServerTestSupport.root, "overrides");
        System.setProperty("scm.root.dir", root.getPath());
        File home = ScmServerTestSupport.data;
        // user.home is redirected to the shared temporary data folder, so the sandbox path
        // resolves there rather than in the real home folder.
        System.setProperty("user.home", home.getPath());
        write(home, "scm/sandbox/classpath-app/dev/sandboxed.properties", "where=sandbox\n");
        write(root, "classpath-app/alpha.properties", "greeting=overridden\n");

        SCM scm = SCMFactory.getSCM();
        Configuration alpha = scm.getConfiguration("alpha");

        // The override file sets only greeting, yet size still resolves, so the stores are merged
        // key by key.
        assertEquals("overridden", alpha.getString("greeting"));
        assertEquals(Integer.valueOf(5), alpha.getInteger("size"));
        assertEquals("sandbox", scm.getConfiguration("sandboxed").getString("where"));
        assertNull(scm.getConfiguration("nowhere"));
        try {
            // Telemetry is on but tooling is not, so this call must throw a RuntimeException whose
            // message names tooling.
            ConfigurationManagerFactory.getConfigurationManager().getScopes("classpath-app");
            fail("tooling is off");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("tooling"));
        }
    }
}
