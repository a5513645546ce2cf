/*
 * Client entry point that forwards most work to a ConfigurationManager, which it bootstraps on
 * construction and stops in shutdown. A lookup starts from a context: a fresh one from the
 * manager, one filled from an HTTP request by service-loaded providers, or one the caller passes
 * in. When another service or consumer is wanted, a copy of the context is switched, so the
 * caller's own context is left alone. Lookups by name return a Configuration. Lookups by class
 * derive a config name, fetch it the same way and turn it into a bean that is cached on that
 * configuration. Listing scopes and config names requires the tooling flag in the client config.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.scm.client.ConfigType;
import com.miroro.platform.scm.client.Configuration;
import com.miroro.platform.scm.client.ConfigurationInfo;
import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.annotation.CCMConfiguration;
import com.miroro.platform.scm.client.api.SCM;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.impl.BaseContext;
import com.miroro.platform.scm.client.context.provider.ContextProvider;
import com.miroro.platform.scm.client.context.provider.ProviderContext;
import com.miroro.platform.scm.client.listener.ChangeListener;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public abstract class SCMBase implements SCM {

    private static final Logger LOG = LoggerFactory.getLogger(SCMBase.class);
    /**
     * ServiceLoader.load resolves providers through the constructing thread's context class
     * loader. It creates the providers lazily on the first iteration and caches them for later
     * ones. Because this is an instance field, each SCMBase has its own loader.
     */
    private ServiceLoader<ContextProvider> CONTEXT_PROVIDERS
            = ServiceLoader.load(ContextProvider.class);
    private ConfigurationManager configurationManager;

    public SCMBase(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
        // Bootstrapping happens here, once per instance, before any lookup can reach the manager.
        this.configurationManager.bootStrapScm();
    }

    public Context getNewContext() {
        return configurationManager.getNewContext();
    }

    public Context getNewContext(Context context) {
        return configurationManager.getNewContext(context);
    }

    public Context getNewContext(HttpServletRequest request) {
        Context context = getNewContext();

        // Each provider fills the same context in discovery order, so a later provider can
        // overwrite what an earlier one set. The context must be a ProviderContext or the cast
        // fails.
        // The loader is not thread-safe, so request threads iterate it one at a time.
        synchronized (CONTEXT_PROVIDERS) {
            for (ContextProvider contextProvider : CONTEXT_PROVIDERS) {
                LOG.debug("Getting context from {}", contextProvider.getClass().getName());
                contextProvider.process(request, (ProviderContext) context);
            }
        }

        return context;
    }


    public Configuration getConfiguration(Context context, String configName, LookupOrder lookupOrder) {
        // A null service name means the context is used exactly as given, with no consumer switch.
        return getConfiguration(context, null, configName, lookupOrder);
    }

    public Configuration getConfiguration(String serviceName, String configName) {
        // Passes on a fresh context and a null lookup order. A differing service name makes the
        // private overload switch a copy.
        return getConfiguration(getNewContext(), serviceName, configName, null);
    }

    public Configuration getConfiguration(String serviceName, String configName, Map<String, String> scopeParams) {
        // The fresh context is changed in place. Setting the consumer here makes the private
        // overload see a match and skip making a second copy.
        BaseContext context = (BaseContext) getNewContext();
        if (StringUtils.isNotBlank(serviceName) && !serviceName.equals(context.getConsumer())) {
            context.setConsumer(serviceName);
            context.ensureScopeTemplate(serviceName);
        }
        if (CommonUtil.hasData(scopeParams)) {
            for (Map.Entry<String, String> entry : scopeParams.entrySet()) {
                context.setScopeParameter(entry.getKey(), entry.getValue());
            }

        }
        return getConfiguration(context, serviceName, configName, null);
    }

    private Configuration getConfiguration(Context context, String serviceName, String configName, LookupOrder lookupOrder) {
        if (context == null) {
            return null;
        }

        long startTime = System.currentTimeMillis();

        // A blank or matching service name keeps the context as is. Otherwise a copy, which must
        // be a BaseContext, gets the new consumer and its scope template.
        if (StringUtils.isNotBlank(serviceName) && !serviceName.equals(context.getConsumer())) {
            BaseContext newContext = (BaseContext) getNewContext(context);
            newContext.setConsumer(serviceName);
            newContext.ensureScopeTemplate(serviceName);
            context = newContext;
        }

        Configuration configuration = configurationManager.getConfiguration(context, configName, lookupOrder);
        // The logged time covers both the context copy and the manager lookup.
        LOG.debug("Total time = {}", System.currentTimeMillis() - startTime);
        return configuration;
    }

    public <T> T getConfiguration(Batch batch, Properties contextProperties, Class<T> configClass){
        if (batch == null || contextProperties == null ||
                configClass == null){
            return null;
        }
        // Only BatchImpl batches work here, because the cast fails for any other Batch. Null
        // arguments short-circuit to null.
        return ((BatchImpl)batch).getConfiguration(configClass, contextProperties);
    }

    public Batch getConfigurations(Context context){
        if (context == null || context.getContextProperties() == null){
            return null;
        }
        return configurationManager.getConfigurations(context);
    }

    List<String> getScopes(String service){
        // Throws an unchecked exception unless the client config enables tooling; getConfigNames
        // uses the same check.
        if(!configurationManager.getClientConfig().isToolingEnabled()){
            throw new RuntimeException("GetScopes is a method used for tooling purposes only. If your app needs tooling priviliges, it has to be onboarded as a tooling consumer." +
                    " Please get in touch with CCM team @config-support@mail.example");
        }
        return configurationManager.getScopes(service);
    }

    /**
     * refresh Scopes cache
     */
    void refreshScopes(){
        configurationManager.flushScopes();
    }

    /**
     * refresh ConfigNames cache
     */
    void refreshConfigNames(){
        configurationManager.flushConfigNames();
    }

    List<ConfigurationInfo> getConfigNames(String service, String scope){
        if(!configurationManager.getClientConfig().isToolingEnabled()){
            throw new RuntimeException("GetConfigNames is a method used for tooling purposes only. If your app needs tooling priviliges, it has to be onboarded as a tooling consumer." +
                    " Please get in touch with CCM team @config-support@mail.example");
        }
        return configurationManager.getConfigNames(service, scope);
    }

    public <T> T getConfiguration(Context context, Class<T> configClass, ChangeListener changeListener,
                                  ConfigType configType, LookupOrder lookupOrder) {
        // A null config type is rejected up front, because a switch on a null enum would throw
        // NullPointerException.
        if (configType == null) {
            throw new IllegalArgumentException("ConfigType can't be null");
        }
        switch (configType) {
            case COMPLEX:
                if (changeListener != null) {
                    throw new IllegalArgumentException("ChangeLister is currently not supported for configType COMPLEX");
                }
                // COMPLEX goes straight to the manager's typed lookup with the context as passed,
                // which may be null. It supports no listener, and no lookup order other than null
                // or CONSUMER.
                if ((lookupOrder != null) && (lookupOrder != LookupOrder.CONSUMER)) {
                    throw new IllegalArgumentException("For configType COMPLEX only null or CONSUMER lookup order is supported");
                }
                return configurationManager.getTypedConfiguration(context, configClass);
            default:
                // The default name is the simple class name with its first letter lowercased:
                // PaymentSettings becomes paymentSettings. A non-blank configName in the
                // annotation replaces it.
                String configName = toConfigName(configClass.getSimpleName());

                // Unlike the COMPLEX branch, a null context is replaced here by a fresh one.
                Context contextToUse = context != null ? context : getNewContext();

                CCMConfiguration ccmConfigAnt = configClass.getAnnotation(CCMConfiguration.class);
                if (ccmConfigAnt != null) {
                    if (StringUtils.isNotBlank(ccmConfigAnt.configName())) {
                        configName = ccmConfigAnt.configName();
                    }

                    // replace service only if annotation has any service configured.
                    if (StringUtils.isNotBlank(ccmConfigAnt.serviceName())) {
                        // A copy is switched, so the caller's context keeps its service.
                        contextToUse = getNewContext(contextToUse);
                        contextToUse.setService(ccmConfigAnt.serviceName());
                    }
                }

                Configuration configuration = getConfiguration(contextToUse, configName, lookupOrder);
                if (configuration == null) {
                    return null;
                }

                T beanInstance = processConfiguration(configClass, configuration);

                // The listener is registered only after a bean was produced, and on the same
                // configuration object that now holds the cached bean.
                if ((beanInstance != null) && (changeListener != null)) {
                    configuration.addConfigurationBeanListener(configClass, changeListener);
                }
                return beanInstance;
        }

    }

    public void shutdown() {
        LOG.info("Initiating SCM shutdown");
        if (configurationManager != null) {
            configurationManager.shutdown();
        }
    }

    private static <T> T processConfiguration(Class<T> configClass, Configuration configuration) {
        T classInstance = null;
        try {
            // The configuration must be a ConfigurationImpl. A ClassCastException, like any
            // runtime failure, passes through unchanged, while checked exceptions from bean
            // creation are wrapped in RuntimeException.
            ConfigurationImpl configImpl = ConfigurationImpl.class.cast(configuration);
            // A bean already cached for this class on this configuration is returned, so repeated
            // lookups share one instance.
            classInstance = configImpl.getConfigClassInstance(configClass);
            if (classInstance != null) {
                return classInstance;
            }
            if (configClass.isInterface()) {
                // Interfaces get a JDK dynamic proxy backed by a ConfigProxyHandler over the
                // configuration. Concrete classes are built by TypeUtil instead.
                classInstance = (T) Proxy.newProxyInstance(
                        configClass.getClassLoader(), new Class[]{configClass},
                        new ConfigProxyHandler(configClass, configuration));
            } else {
                classInstance = TypeUtil.createBean(configuration, configClass);
            }
            configImpl.cacheConfigClassInstance(configClass, classInstance);
            return classInstance;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private String toConfigName(String className) {
        // Only the first character is lowercased, so URLConfig becomes uRLConfig.
        return className.substring(0, 1).toLowerCase() + className.substring(1);
    }
}
