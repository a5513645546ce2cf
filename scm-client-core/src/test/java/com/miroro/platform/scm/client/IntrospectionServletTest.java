/*
 * Starts the stubs ConfigServer and the SCM client for myapp once per class, then an embedded
 * Tomcat that maps IntrospectionServlet under /ccmconfigs and a test ContextServlet at /context.
 * One test shows that the introspection pages answer 403 until the server's scm.properties turns
 * them on, and that they then list configurations as JSON. The other test shows that a
 * ContextProvider registered as a service copies a request header into the SCM context. Tomcat and
 * the base URL are static so that the @BeforeClass method, the tests and the @AfterClass method
 * share them.
 */
package com.miroro.platform.scm.client;

import static com.miroro.platform.scm.client.ScmServerTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.scm.client.context.provider.ContextProvider;
import com.miroro.platform.scm.client.context.provider.ProviderContext;
import com.miroro.platform.scm.client.telemetry.IntrospectionServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IntrospectionServletTest {

    private static Tomcat tomcat;
    private static String base;

    /** Registered through META-INF/services, as a user's program would. */
    public static class HeaderContextProvider implements ContextProvider {
        /**
         * Copies the X-Tenant header into a Properties filed under String.class. String.valueOf
         * turns a missing header into the text "null", which matters because
         * Properties.setProperty throws on a null value.
         */
        @Override
        public void process(HttpServletRequest request, ProviderContext context) {
            Properties properties = new Properties();
            properties.setProperty("tenant", String.valueOf(request.getHeader("X-Tenant")));
            context.addProviderContextProperties(String.class, properties);
        }
    }

    /** Answers with the provider context properties the request gave. */
    public static class ContextServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // getNewContext(request) passes the request to the registered providers. The cast to
            // ProviderContext is needed to read their properties back under the same String.class
            // key.
            com.miroro.platform.scm.client.context.Context context = SCMFactory.getSCM().getNewContext(request);
            response.getWriter().write(((ProviderContext) context).getProviderContextProperties(String.class)
                    .getProperty("tenant"));
        }
    }

    @BeforeClass
    public static void startServerClientAndContainer() throws Exception {
        write("scm-app/scm.properties", "scm.change.polling.frequency=1\n");
        write("myapp/alpha.properties", "greeting=hello\n");
        ScmServerTestSupport.start("myapp");
        // Loading alpha here puts it among the client's configurations, which the introspection
        // listing is later expected to include.
        SCMFactory.getSCM().getConfiguration("alpha");

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        org.apache.catalina.Context web = tomcat.addContext("", null);
        Tomcat.addServlet(web, "introspection", new IntrospectionServlet());
        web.addServletMappingDecoded("/ccmconfigs/*", "introspection");
        Tomcat.addServlet(web, "context", new ContextServlet());
        web.addServletMappingDecoded("/context", "context");
        tomcat.start();
        base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        tomcat.stop();
        SCMFactory.getSCM().shutdown();
    }

    @Test
    public void introspectionIsRefusedUntilEnabledThenListsConfigurations() throws Exception {
        // Introspection starts disabled, so the listing is refused before scm.properties is
        // changed.
        assertEquals(403, get("/ccmconfigs").getResponseCode());

        write("scm-app/scm.properties", "scm.change.polling.frequency=1\nscm.introspection.enabled=true\n");
        // Polls every 200 ms for up to 20 seconds until the answer is no longer 403. If time runs
        // out, the 200 check in body fails below.
        long deadline = System.currentTimeMillis() + 20000;
        while (get("/ccmconfigs").getResponseCode() == 403 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }

        String all = body(get("/ccmconfigs"));
        assertTrue(all.contains("\"configName\":\"alpha\""));
        assertTrue(all.contains("\"configName\":\"scm-runtime\""));
        String alpha = body(get("/ccmconfigs/alpha"));
        assertTrue(alpha.contains("\"greeting\":\"hello\""));
        // Asking for one name returns only that configuration, not scm-runtime.
        assertFalse(alpha.contains("scm-runtime"));
        assertTrue(body(get("/ccmconfigs/scm-runtime")).contains("\"configName\":\"scm-runtime\""));
    }

    @Test
    public void registeredProvidersFillTheRequestContext() throws Exception {
        HttpURLConnection connection = get("/context");
        // The header must be set before body reads the response code, because that call sends the
        // request and later header changes are refused.
        connection.setRequestProperty("X-Tenant", "acme");
        assertEquals("acme", body(connection));
    }

    private static HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    /**
     * Asserts 200, then reads the whole stream in 4096-byte chunks until read returns -1. The
     * bytes are decoded as UTF-8 only at the end, so a character split across two chunks is still
     * decoded correctly.
     */
    private static String body(HttpURLConnection connection) throws IOException {
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
