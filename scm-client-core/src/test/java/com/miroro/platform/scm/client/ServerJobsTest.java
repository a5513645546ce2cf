/*
 * Runs one SCM client for myapp against the stubs ConfigServer and checks most of its features on
 * a single data set. These include the server-side scm.properties, merging of the base and dev
 * levels, and consumer and provider lookups for the order service. They also include annotated
 * proxies and beans, context-matched JSON configurations, change notification, tooling lists and
 * telemetry. The client is created once in @BeforeClass and shared, so every test sees the same
 * files; the change test edits epsilon and the complex test adds a JSON file.
 */
package com.miroro.platform.scm.client;

import static com.miroro.platform.scm.client.ScmServerTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miroro.platform.scm.client.api.SCM;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.impl.ToolingContext;
import com.miroro.platform.scm.client.impl.ConfigurationManager;

import com.miroro.platform.scm.client.annotation.CCMConfiguration;
import com.miroro.platform.scm.client.annotation.CCMIgnore;
import com.miroro.platform.scm.client.annotation.CCMProperty;
import com.miroro.platform.scm.client.annotation.DefaultValue;
import com.miroro.platform.scm.client.annotation.PostInit;

import com.miroro.platform.scm.client.annotation.PostRefresh;
import com.miroro.platform.scm.client.listener.ChangeListenerAdapter;
import com.miroro.platform.scm.client.listener.ChangeLog;
import com.miroro.platform.scm.client.util.ClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerJobsTest {

    /**
     * Shared by all tests; created once, after every server file has been written.
     */
    private static SCM scm;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        // The first start sets the client's system properties before any file is written. start is
        // called again below once all files exist, so the server the client then talks to begins
        // from this finished data instead of seeing the files as changes.
        ScmServerTestSupport.start("myapp");
        // Client settings served by the server itself: a polling frequency of 1, tooling and
        // telemetry on, and alpha as the default configuration name, all checked by the bootstrap
        // test.
        write("scm-app/scm.properties", "scm.change.polling.frequency=1\nscm.tooling.enabled=true\n"
                + "scm.telemetry.enabled=true\nscm.consumer.default.config.name=alpha\n");
        // Properties splits only at the first '=', so prices holds tea=2,cake=3, which getMap
        // later reads as two entries.
        write("myapp/alpha.properties", "greeting=hello\nsize=3\ncolors=red,green\nflag=true\nprices=tea=2,cake=3\n");
        // The dev level overrides size. With runOnEnv set to dev by the helper, alpha resolves
        // size to 5, not 3.
        write("myapp/dev/alpha.properties", "size=5\n");
        // myapp/order holds this application's consumer-side gamma for the order service, while
        // order/gamma is the provider's own. Their differing who values show which side a lookup
        // order picks.
        write("myapp/order/gamma.properties", "who=consumer\nconsumerOnly=c\n");
        write("order/gamma.properties", "who=provider\nproviderOnly=p\n");
        // The provider's scope template takes a region value, and the file under order/dev/eu
        // supplies gamma for region eu.
        write("order/scm-app/scm.properties", "scm.scope.template=/environment/{region}\n");
        write("order/dev/eu/gamma.properties", "region=eu\n");
        write("order/delta.properties", "who=provider\n");
        // zeta-final exists on both sides with different who values, so a provider result shows
        // the -final suffix overriding the usual consumer preference.
        write("order/zeta-final.properties", "who=provider\n");
        write("myapp/order/zeta-final.properties", "who=consumer\n");
        // Baseline for the change test, which replaces mood, drops old and adds new.
        write("myapp/epsilon.properties", "mood=calm\nold=1\n");
        ScmServerTestSupport.start("myapp");
        scm = SCMFactory.getSCM();
    }

    @Test
    public void bootstrapAppliesTheServersScmConfiguration() {
        ConfigurationManager manager = ConfigurationManagerFactory.getConfigurationManager();
        assertEquals(1, manager.getClientConfig().getPollingFrequency());
        assertTrue(manager.getClientConfig().isToolingEnabled());
        assertEquals("alpha", manager.getClientConfig().getDefaultConfigName());
    }

    @Test
    public void namedConfigurationMergesScopeLevels() {
        Configuration alpha = scm.getConfiguration("alpha");
        assertEquals("hello", alpha.getString("greeting"));
        assertEquals(Integer.valueOf(5), alpha.getInteger("size"));
        assertEquals(Arrays.asList("red", "green"), alpha.getList("colors", String.class));
        assertEquals(Boolean.TRUE, alpha.getBoolean("flag"));
        assertEquals(Integer.valueOf(3), alpha.getMap("prices", Integer.class).get("cake"));
        // getKeys is the union of the base and dev levels, so each of the five keys appears once
        // even though size is set on both levels.
        assertEquals(new HashSet<String>(Arrays.asList("greeting", "size", "colors", "flag", "prices")), alpha.getKeys());
        assertEquals("hello", scm.getDefaultConfiguration().getString("greeting"));
        assertNull(scm.getConfiguration("missing"));
    }

    @Test
    public void lookupOrdersChooseConsumerOrProvider() {
        // CONSUMER and DEFAULT read myapp/order/gamma. PROVIDER and FINAL read only order/gamma,
        // so consumerOnly is absent.
        assertEquals("consumer", gamma(LookupOrder.CONSUMER).getString("who"));
        assertEquals("consumer", gamma(LookupOrder.DEFAULT).getString("who"));
        assertEquals("provider", gamma(LookupOrder.PROVIDER).getString("who"));
        assertNull(gamma(LookupOrder.PROVIDER).getString("consumerOnly"));
        assertEquals("provider", gamma(LookupOrder.FINAL).getString("who"));
        // PROVIDER_CONSUMER merges both files: the consumer's who wins and the provider's
        // providerOnly is still present. CONSUMER_PROVIDER merges the other way, so the provider's
        // who wins.
        Configuration providerFirst = gamma(LookupOrder.PROVIDER_CONSUMER);
        assertEquals("consumer", providerFirst.getString("who"));
        assertEquals("p", providerFirst.getString("providerOnly"));
        assertEquals("provider", gamma(LookupOrder.CONSUMER_PROVIDER).getString("who"));

        Context context = scm.getNewContext();
        context.setService("order");
        // delta exists only on the provider side, so DEFAULT falls back to the provider copy.
        assertEquals("provider", scm.getConfiguration(context, "delta", LookupOrder.DEFAULT).getString("who"));
        assertEquals("provider", scm.getConfiguration(context, "zeta-final").getString("who"));
        // The overload taking a service and a name reads the provider's gamma without a context.
        assertEquals("provider", scm.getConfiguration("order", "gamma").getString("who"));
        // The region map fills the provider's scope template and selects the gamma file under
        // order/dev/eu.
        assertEquals("eu", scm.getConfiguration("order", "gamma", Collections.singletonMap("region", "eu"))
                .getString("region"));
    }

    @Test
    public void rootScopeReadsTheClasspathRootLevel() {
        // A ToolingContext for service flat at scope "/". kappa is not among the files this class
        // writes to the server.
        Context tooling = new ToolingContext(scm.getNewContext(), "flat", "/");
        assertEquals("root", scm.getConfiguration(tooling, "kappa").getString("who"));
    }

    @Test(expected = RuntimeException.class)
    public void suffixForbidsAnotherLookupOrder() {
        // A name ending in -final cannot be combined with an explicit PROVIDER order, so this call
        // throws.
        scm.getConfiguration(scm.getNewContext(), "gamma-final", LookupOrder.PROVIDER);
    }

    /**
     * Builds a fresh context for each call so the order service set on it does not carry into
     * other lookups.
     */
    private static Configuration gamma(LookupOrder order) {
        Context context = scm.getNewContext();
        context.setService("order");
        return scm.getConfiguration(context, "gamma", order);
    }

    /**
     * Proxy bound to alpha. Getters map to keys by property name, so getSize reads size as an int;
     * getMissing has no key and answers its default.
     */
    @CCMConfiguration(configName = "alpha")
    public interface AlphaView {
        String getGreeting();

        int getSize();

        @DefaultValue.String("none")
        String getMissing();
    }

    @CCMConfiguration(configName = "alpha")
    public static class AlphaBean {
        String greeting;
        @CCMProperty(propertyName = "size")
        int count;
        @DefaultValue.Int(7)
        int missing;
        @CCMIgnore
        String ignored = "kept";
        String initialisedFor;

        @PostInit
        public void init(String configName, Context context) {
            initialisedFor = configName;
        }
    }

    /**
     * The annotation names the order service, so the lookup goes to the provider's delta.
     */
    @CCMConfiguration(configName = "delta", serviceName = "order")
    public interface DeltaView {
        String getWho();
    }

    @Test
    public void annotatedServiceLeavesTheCallersContextAlone() {
        Context context = scm.getNewContext();
        assertEquals("provider", scm.getConfiguration(context, DeltaView.class, ConfigType.SIMPLE).getWho());
        // The same context still resolves alpha for myapp with size 5, so the annotated service
        // was not written into the caller's context.
        assertEquals(Integer.valueOf(5), scm.getConfiguration(context, "alpha").getInteger("size"));
    }

    @Test
    public void simpleBindingFillsProxiesAndBeans() {
        // SIMPLE binding converts the string values, so size arrives as the int 5.
        AlphaView view = scm.getConfiguration(AlphaView.class, ConfigType.SIMPLE);
        assertEquals("hello", view.getGreeting());
        assertEquals(5, view.getSize());
        assertEquals("none", view.getMissing());

        AlphaBean bean = scm.getConfiguration(AlphaBean.class, ConfigType.SIMPLE);
        assertEquals("hello", bean.greeting);
        assertEquals(5, bean.count);
        assertEquals(7, bean.missing);
        assertEquals("kept", bean.ignored);
        assertEquals("alpha", bean.initialisedFor);
    }

    /**
     * Target type of the JSON configuration, which is stored in a file named after this
     * interface's full class name. It declares fields that the data never sets.
     */
    public interface Shipping {
        String getCarrier();

        int getDays();

        List<String> getTags();

        Shipping getFallback();
    }

    @Test
    public void complexConfigurationIsReadForTheContext() throws Exception {
        // Each entry pairs a context with a value: an empty context, country fr, and country de
        // with an explicit null carrier.
        write("myapp/dev/" + Shipping.class.getName() + ".json",
                "[{\"context\":{},\"value\":{\"carrier\":\"any\",\"days\":4}},"
                        + "{\"context\":{\"country\":\"fr\"},\"value\":{\"carrier\":\"poste\",\"days\":2}},"
                        + "{\"context\":{\"country\":\"de\"},\"value\":{\"carrier\":null,\"days\":3}}]");
        Properties france = new Properties();
        france.setProperty("country", "fr");
        assertEquals("poste", scm.getConfiguration(scm.getNewContext(), france, Shipping.class).getCarrier());
        // With no properties, the empty-context entry is chosen. tags and fallback are absent from
        // its value and come back null.
        Shipping any = scm.getConfiguration(Shipping.class, ConfigType.COMPLEX);
        assertEquals(4, any.getDays());
        assertNull(any.getTags());
        assertNull(any.getFallback());
        Properties germany = new Properties();
        germany.setProperty("country", "de");
        // The de entry matches, and its explicit null carrier is kept rather than replaced by the
        // empty entry's carrier.
        assertNull(scm.getConfiguration(scm.getNewContext(), germany, Shipping.class).getCarrier());
        Properties spain = new Properties();
        spain.setProperty("country", "es");
        // No entry has country es, and the result is null: the empty-context entry is not used as
        // a fallback for unmatched properties.
        assertNull(scm.getConfiguration(scm.getNewContext(), spain, Shipping.class));

        Context context = scm.getNewContext();
        // Both property sets are registered for Shipping on the context, so getConfigurations
        // fetches them together and the batch answers each set separately.
        context.addContextProperties(Shipping.class, france);
        context.addContextProperties(Shipping.class, new Properties());
        Batch batch = scm.getConfigurations(context);
        assertEquals(2, scm.getConfiguration(batch, france, Shipping.class).getDays());
        assertEquals("any", scm.getConfiguration(batch, new Properties(), Shipping.class).getCarrier());
    }

    @CCMConfiguration(configName = "epsilon")
    public static class EpsilonBean {
        volatile String mood;
        final CountDownLatch refreshed = new CountDownLatch(1);

        @PostRefresh
        public void refreshed(String configName, List<ChangeLog> changes, Context context) {
            refreshed.countDown();
        }
    }

    @Test
    public void editingTheServersDataReachesListenersAndBeans() throws Exception {
        Configuration epsilon = scm.getConfiguration("epsilon");
        EpsilonBean bean = scm.getConfiguration(EpsilonBean.class, ConfigType.SIMPLE);
        final List<ChangeLog> changes = new CopyOnWriteArrayList<ChangeLog>();
        // Three countdowns, one for each listener kind registered below. configurationChanged also
        // keeps the change logs.
        final CountDownLatch notified = new CountDownLatch(3);
        ChangeListenerAdapter listener = new ChangeListenerAdapter() {
            @Override
            public void configurationChanged(String configName, List<ChangeLog> changeLogs, Context context) {
                changes.addAll(changeLogs);
                notified.countDown();
            }

            @Override
            public void propertyChanged(String configName, ChangeLog changeLog, Context context) {
                notified.countDown();
            }

            @Override
            public void configurationBeanChanged(String configName, List<ChangeLog> changeLogs, Context context,
                    Class<?> c, Object changedBean) {
                notified.countDown();
            }
        };
        epsilon.addConfigurationListener(listener);
        epsilon.addPropertyListener("mood", listener);
        epsilon.addConfigurationBeanListener(EpsilonBean.class, listener);

        // Rewriting the served file is the change the polling client detects: mood updated, old
        // deleted and new added.
        write("myapp/epsilon.properties", "mood=happy\nnew=2\n");

        assertTrue(notified.await(20, TimeUnit.SECONDS));
        assertTrue(bean.refreshed.await(5, TimeUnit.SECONDS));
        assertEquals("happy", epsilon.getString("mood"));
        assertEquals("happy", bean.mood);
        // Each change is flattened to TYPE:old>new, with absent values shown as null.
        Map<String, String> seen = new HashMap<String, String>();
        for (ChangeLog change : changes) {
            seen.put(change.getKey(), change.getChangeType() + ":" + change.getOldValue() + ">" + change.getNewValue());
        }
        assertEquals("UPDATED:calm>happy", seen.get("mood"));
        assertEquals("DELETED:1>null", seen.get("old"));
        assertEquals("ADDED:null>2", seen.get("new"));
        // After the pushed update the configuration is current, and an explicit refresh keeps the
        // new value.
        assertFalse(epsilon.isExpired());
        epsilon.refresh();
        assertEquals("happy", epsilon.getString("mood"));
    }

    @Test
    public void toolingListsScopesAndConfigNames() {
        ConfigurationManager manager = ConfigurationManagerFactory.getConfigurationManager();
        // The scopes come from the folders under myapp, so /, /dev and /order are listed. After
        // both caches are flushed, the scopes are fetched again and still include /dev.
        assertTrue(manager.getScopes("myapp").containsAll(Arrays.asList("/", "/dev", "/order")));
        List<String> names = new ArrayList<String>();
        for (ConfigurationInfo info : manager.getConfigNames("myapp", "/")) {
            names.add(info.getName());
        }
        assertTrue(names.containsAll(Arrays.asList("alpha", "epsilon")));
        manager.flushScopes();
        manager.flushConfigNames();
        assertTrue(manager.getScopes("myapp").contains("/dev"));
    }

    @Test
    public void telemetryReachesTheServer() throws Exception {
        // Reading alpha produces a resolution record. The loop polls the server's stored telemetry
        // every 50 ms for up to 10 seconds, keeping the last record of each kind that matches.
        scm.getConfiguration("alpha");
        long deadline = System.currentTimeMillis() + 10000;
        String bootstrap = null;
        String resolution = null;
        while ((bootstrap == null || resolution == null) && System.currentTimeMillis() < deadline) {
            for (String record : ScmServerTestSupport.server.getTelemetry()) {
                bootstrap = record.contains("storeTelemetry") ? record : bootstrap;
                resolution = record.contains("\"configName\":\"alpha\"") ? record : resolution;
            }
            Thread.sleep(50);
        }
        // The bootstrap record identifies the app, and the alpha record reports a totalServerTime
        // of 0.
        assertTrue(bootstrap.contains("\"appName\":\"myapp\""));
        assertTrue(resolution.contains("\"totalServerTime\":0"));
        // Calendar.set leaves the milliseconds from getInstance in place. The expected text has
        // none, so getTimeStamp drops them and formats local time without a zone.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.JUNE, 1, 15, 30, 0);
        assertEquals("2026-06-01T15:30:00", ClientUtil.getTimeStamp(afternoon.getTimeInMillis()));
    }
}
