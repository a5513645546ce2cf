/*
 * Checks that a configuration read once from the server stays readable after the server stops, and
 * that an override file written later is merged into it. The properties cache is flushed between
 * writing the override and the second read.
 */
package com.miroro.platform.scm.client;

import static com.miroro.platform.scm.client.ScmServerTestSupport.write;
import static org.junit.Assert.assertEquals;

import com.miroro.platform.scm.client.api.SCM;

import org.junit.Test;

public class SnapshotFallbackTest {

    @Test
    public void lastSnapshotAndLocalOverridesServeWhileTheServerIsDown() throws Exception {
        write("scm-app/scm.properties", "scm.server.retry.enabled=false\n");
        write("myapp/alpha.properties", "greeting=hello\nsize=3\n");
        ScmServerTestSupport.start("myapp");
        SCM scm = SCMFactory.getSCM();
        assertEquals("hello", scm.getConfiguration("alpha").getString("greeting"));

        ScmServerTestSupport.server.stop();
        write(ScmServerTestSupport.root, "overrides/myapp/dev/alpha.properties", "size=9\n");
        ConfigurationManagerFactory.getConfigurationManager().flushPropertiesCache();

        Configuration alpha = scm.getConfiguration("alpha");
        assertEquals("hello", alpha.getString("greeting"));
        // Expects 9 from the override file written after the server stopped, not the 3 the server
        // had served.
        assertEquals(Integer.valueOf(9), alpha.getInteger("size"));
    }
}
