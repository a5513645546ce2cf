/*
 * Holds the client's runtime identity (environment, cloud, data center, node, version) and an
 * ordered chain of service names, and turns a per-consumer scope template into a concrete scope
 * path. The discovery constructor reads these values, seeds a template for "scm-app" and validates
 * them. The copy constructor duplicates another context and gives it its own cloned template
 * beans. Setters refuse changes once lockState has been called. getScope joins the services after
 * the consumer and appends getScopePath, which fills the consumer's template with context values,
 * scope parameters and system properties, then removes leftover tokens and collapses slashes.
 */
package com.miroro.platform.scm.client.context.impl;

import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.context.provider.ProviderContext;
import com.miroro.platform.scm.client.exception.ClientRuntimeException;
import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.services.scm.enums.ClientContext;
import com.miroro.platform.services.scm.enums.ScopeTemplate;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;

public class BaseContext implements Context, ProviderContext {

  private static final Logger LOG = LoggerFactory.getLogger(BaseContext.class);

  /**
   * Prefix that marks a path segment as a system-property reference in
   * resolveSystemPropertyParameters.
   */
  private static final String SYS_PROPERTY_PARAM_PREFIX = "${";
  /**
   * Matches a run of ${name} segments with their optional surrounding slashes, so "/${a}/${b}/"
   * becomes a single "/".
   */
  private static final String SYSTEM_PROPERTY_REGEX = "(/?\\$\\{[a-zA-Z][\\w\\.-]*\\}/?)+";
  /**
   * Same as above for unresolved {name} tokens; a name must start with a letter and contain only
   * word characters.
   */
  private static final String TOKEN_REGEX = "(/?\\{[a-zA-Z][\\w]*\\}/?)+";
  /**
   * Two or more consecutive slashes, collapsed to one after the tokens have been removed.
   */
  private static final String DOUBLE_SLASH_REGEX = "(/{2,})";

  private String environment;

  private String cloudEnvironment;

  private String cloudDc;

  private String cloud;

  private String node;

  private String version;

  private boolean stateLocked = false;

  /**
   * Ordered service chain: index 0 is the consumer, the last entry is the current service, and the
   * entries after the consumer form the prefix of getScope. For ["a","b","c"], the consumer is a,
   * the parent is b, the service is c, and the scope prefix is "/b/c".
   */
  private List<String> serviceNames = new ArrayList<>();

  // service to scopeTemplateBean map
  private Map<String, ScopeTemplateBean> scopeTemplateBeanMap = new ConcurrentHashMap<>();

  /**
   * Per-class lists of configuration properties; addContextProperties keeps each Properties
   * object, compared by equals, at most once per class.
   */
  private Map<Class<?>, List<Properties>> configContextProperties = new HashMap<>();
  /**
   * Per-class provider properties; later additions are merged into the first Properties object
   * stored for that class.
   */
  private Map<Class<?>, Properties> providerContextProperties = new HashMap<>();

  private ConfigurationManager configurationMgr;

  /**
   * Copies the discovery values and makes the discovered app name the consumer. It registers the
   * default template under "scm-app". Validation runs last, so the consumer is already present
   * when getService is checked.
   */
  public BaseContext(ConfigurationManager configurationMgr, ContextDiscovery contextDiscovery) {
    this.configurationMgr = configurationMgr;
    this.node = contextDiscovery.getNode();
    this.cloud = contextDiscovery.getCloud();
    this.cloudDc = contextDiscovery.getCloudDc();
    this.environment = contextDiscovery.getEnvironment();
    this.cloudEnvironment = contextDiscovery.getCloudEnvironment();
    this.serviceNames.add(contextDiscovery.getAppName());
    this.version = contextDiscovery.getAppVersion();
    ScopeTemplateBean scopeTemplateBean = new ScopeTemplateBean();
    scopeTemplateBean.setService("scm-app");
    scopeTemplateBean.setScopeTemplate(ScopeTemplate.getDefaultTemplate());
    scopeTemplateBeanMap.put("scm-app", scopeTemplateBean);

    validateAsReferenceContext();
  }

  /**
   * The argument must be a BaseContext, or the cast throws ClassCastException. Service names go
   * into a new list and template beans are cloned, so scope-parameter edits here do not reach the
   * source; the ConfigurationManager is shared. Property maps and the lock flag are not copied,
   * and no validation runs.
   */
  public BaseContext(Context context) {

    BaseContext baseContext = (BaseContext) context;

    this.environment = baseContext.getEnvironment();

    this.cloudEnvironment = baseContext.getCloudEnvironment();

    this.cloud = baseContext.getCloud();

    this.cloudDc = baseContext.getCloudDc();

    this.node = baseContext.getNode();

    this.version = baseContext.getVersion();

    this.serviceNames.addAll(baseContext.getServiceNames());
    this.scopeTemplateBeanMap = cloneScopeTemplateBeanMap(baseContext.scopeTemplateBeanMap);

    this.configurationMgr = baseContext.configurationMgr;
  }

  /**
   * Replaces the whole service chain with this single consumer; a null or empty value leaves the
   * chain unchanged. Throws IllegalStateException once locked.
   */
  public void setConsumer(String consumer) {
    ensureContextLocked();
    if (!StringUtils.isEmpty(consumer)) {
      serviceNames.clear();
      serviceNames.add(consumer);
    }
  }

  @Override
  public String getEnvironment() {
    return environment;
  }

  public void setEnvironment(String environment) {
    ensureContextLocked();
    this.environment = environment;
  }

  public String getCloudEnvironment() {
    return cloudEnvironment;
  }

  public String getCloudDc() {
    return cloudDc;
  }

  @Override
  public String getCloud() {
    return cloud;
  }

  @Override
  public String getNode() {
    return node;
  }

  @Override
  public String getVersion() {
    return version;
  }

  /**
   * Reads the bean of the consumer (the first service), not the current service, and falls back to
   * the default template when the consumer has no bean.
   */
  @Override
  public final String getScopeTemplate() {
    ScopeTemplateBean scopeTemplateBean = getScopeTemplateBean(getConsumer());
    return scopeTemplateBean == null ? ScopeTemplate.getDefaultTemplate() : scopeTemplateBean.getScopeTemplate();
  }

  /**
   * Replaces the current service's bean with a new one, which drops any scope parameters set
   * earlier for it. Scope resolution reads only the consumer's bean, so this changes getScopePath
   * only when the current service is also the consumer.
   */
  @Deprecated
  void setScopeTemplate(String scopeTemplate) {
    ensureContextLocked();
    String serviceName = getService();

    ScopeTemplateBean scopeTemplateBean = new ScopeTemplateBean();
    scopeTemplateBean.setService(serviceName);
    scopeTemplateBean.setScopeTemplate(scopeTemplate);

    LOG.warn(
        "Going to set the custom scope template as : {}, for service : {} at runtim.\nThis API is @Deprecated and can have unintended results if used.",
        scopeTemplate, serviceName);
    this.scopeTemplateBeanMap.put(serviceName, scopeTemplateBean);
  }

  /**
   * Stores a parameter on the current service's bean; a null name or a service without a bean is
   * ignored. Resolution uses only the consumer's bean, and resolveScopeParameters later throws if
   * the name does not occur in the template.
   */
  public void setScopeParameter(String name, String value) {
    ensureContextLocked();
    if (name != null) {
      ScopeTemplateBean scopeTemplateBean = getScopeTemplateBean(getService());
      if (scopeTemplateBean != null) {
        Map<String, String> scopeParamMap = scopeTemplateBean.getScopeParamValueMap();
        if (scopeParamMap == null) {
          scopeParamMap = new HashMap<>();
          scopeTemplateBean.setScopeParamValueMap(scopeParamMap);
        }
        scopeParamMap.put(name, value);
      }
    }
  }

  @Override
  public String getService() {
    // Last entry of the chain, or null when the chain is empty.
    return serviceNames.isEmpty() ? null : serviceNames.get(serviceNames.size() - 1);
  }

  /**
   * Second-to-last entry, or null with fewer than two services.
   */
  public String getParentService() {
    String service = null;
    if (serviceNames.size() >= 2) {
      service = serviceNames.get(serviceNames.size() - 2);
    }
    return service;
  }

  /**
   * Refreshes the service's template from the ConfigurationManager first. It then appends the name
   * unless it equals the current last entry, so repeating the same name does not grow the chain.
   * The sequence a, b, a still yields three entries.
   */
  @Override
  public void setService(String serviceName) {
    ensureContextLocked();
    ensureScopeTemplate(serviceName);
    if (!serviceNames.isEmpty()) {
      String lastService = serviceNames.get(serviceNames.size() - 1);
      if (!lastService.equals(serviceName)) {
        serviceNames.add(serviceName);
      }
    } else {
      serviceNames.add(serviceName);
    }
  }

  /**
   * Creates or updates the bean for serviceName with the template from the ConfigurationManager.
   * An existing bean keeps its scope parameters; only its template is replaced. This method does
   * not check the lock.
   */
  public void ensureScopeTemplate(String serviceName) {
    if (serviceName == null) {
      return;
    }
    String scopeTemplate = configurationMgr.getScopeTemplate(serviceName);
    // if the same is found in scopeTemplateBeanMap, transform it.
    ScopeTemplateBean scopeTemplateBean = scopeTemplateBeanMap.get(serviceName);
    if (scopeTemplateBean != null) {
      scopeTemplateBean.setScopeTemplate(scopeTemplate);
    } else {
      scopeTemplateBean = new ScopeTemplateBean();
      scopeTemplateBean.setService(serviceName);
      scopeTemplateBean.setScopeTemplate(scopeTemplate);
      this.scopeTemplateBeanMap.put(serviceName, scopeTemplateBean);
    }
  }

  /**
   * Appends the given names without removing duplicates; a null or empty list does nothing.
   */
  public void setServices(List<String> services) {
    ensureContextLocked();
    // services are only appended here, never reset.
    if (services != null && !services.isEmpty()) {
      serviceNames.addAll(services);
    }
  }

  @Override
  public String getConsumer() {
    return (serviceNames.size() > 0 ? serviceNames.get(0) : null);
  }

  /**
   * Builds "/svc1/.../svcN" from the services after the consumer, then appends the resolved scope
   * path. For the chain ["a","b","c"] and a path such as "/prod/east", the result is
   * "/b/c/prod/east". With only the consumer in the chain, the result is the path alone.
   */
  @Override
  public String getScope() {

    StringBuilder sb = new StringBuilder();
    if (this.serviceNames.size() > 1) {
      sb.append("/");

      // no need to add consumer service.
      List<String> svcList = new ArrayList<String>(this.serviceNames.subList(1, this.serviceNames.size())); // copy
                                                                                                            // to
                                                                                                            // new
                                                                                                            // list.

      Iterator<String> iter = svcList.iterator();
      while (iter.hasNext()) {
        String serviceName = iter.next();
        sb.append(serviceName);
        if (iter.hasNext()) {
          sb.append("/");
        }
      }
    }

    sb.append(getScopePath());
    return sb.toString();
  }

  /**
   * Resolves the consumer's template, using the default template when there is no bean or the
   * bean's template is null.
   */
  public String getScopePath() {

    ScopeTemplateBean scopeTemplateBean = getScopeTemplateBean(this.getConsumer());
    if (scopeTemplateBean == null) {
      return this.resolveScopeTemplate(ScopeTemplate.getDefaultTemplate());
    } else {
      String scopeTemplate = scopeTemplateBean.getScopeTemplate();
      return this.resolveScopeTemplate(scopeTemplate != null ? scopeTemplate : ScopeTemplate.getDefaultTemplate());
    }

  }

  /**
   * Creates the list on first use for a class, and skips a Properties already present by equals.
   * The put is needed because a newly created list is not yet in the map.
   */
  @Override
  public void addContextProperties(Class<?> clazz, Properties properties) {
    List<Properties> list = configContextProperties.get(clazz);
    if (list == null) {
      list = new ArrayList<>();
    }
    if (!list.contains(properties)) {
      list.add(properties);
    }
    configContextProperties.put(clazz, list);

  }

  public void clearContextProperties() {
    this.configContextProperties.clear();
  }

  /**
   * Read-only view of the map; the lists inside it are the same mutable lists this context holds.
   */
  @Override
  public Map<Class<?>, List<Properties>> getContextProperties() {
    return Collections.unmodifiableMap(configContextProperties);
  }

  /**
   * Returns the stored list, or null when nothing was added for the class.
   */
  @Override
  public List<Properties> getContextProperties(Class<?> clazz) {
    return configContextProperties.get(clazz);
  }

  /**
   * The first Properties added for a class is stored as it is. Later calls copy their entries into
   * that same object, so later values override earlier ones for equal keys.
   */
  public void addProviderContextProperties(Class<?> clazz, Properties properties) {
    Properties props = providerContextProperties.get(clazz);
    if (props == null) {
      props = properties;
    } else {
      props.putAll(properties);
    }
    providerContextProperties.put(clazz, props);
  }

  @Override
  public Map<Class<?>, Properties> getProviderContextProperties() {
    return Collections.unmodifiableMap(providerContextProperties);
  }

  public Properties getProviderContextProperties(Class<?> clazz) {
    return providerContextProperties.get(clazz);
  }

  /**
   * Returns the internal list, not a copy; the copy constructor copies it into its own list.
   */
  public List<String> getServiceNames() {
    return serviceNames;
  }

  /**
   * True for any environment name that starts with "local" (case-sensitive); isProd instead needs
   * exactly "prod", in any case.
   */
  public boolean isLocal() {
    return environment != null && environment.startsWith("local");
  }

  public boolean isProd() {
    return environment != null && environment.equalsIgnoreCase("prod");
  }

  /**
   * Locks the context so that further modifications are rejected.
   */
  public void lockState() {
    stateLocked = true;
  }

  public boolean isLocked() {
    return stateLocked;
  }

  private void ensureContextLocked() {
    if (stateLocked) {
      throw new IllegalStateException("Context can not be modified once locked/used");
    }
  }

  /**
   * Called only by the discovery constructor. When neither cloud nor cloudDc is known, prod fails
   * at once and other environments clear the node so it resolves to empty. An environment and a
   * non-null service name are then required.
   */
  private void validateAsReferenceContext() {
    if (cloudDc == null && cloud == null) {
      if (this.isProd()) {
        throw new ClientRuntimeException("dataCenter is undefined and cannot be defaulted in prod environment");
      } else {
        // undefined node for non-prod
        this.node = null;
      }

    }

    if (environment == null) {
      throw new ClientRuntimeException("unable to determine environment");
    }

    if (this.getService() == null) {
      throw new ClientRuntimeException("unable to determine service name");
    }
  }

  /**
   * Resolve all environment, cloud environment, data center, node, system
   * property and scope parameters
   */
  private String resolveScopeTemplate(String scopeTemplate) {
    // Order matters. Context keys are replaced first, then named scope parameters, then ${...}
    // system properties. Cleanup runs last so that it only removes what none of the earlier steps
    // filled.
    String scopePath = scopeTemplate;
    // first resolve env, cloud env, datacenter, node values
    scopePath = resolveEnvCloudEnvDcNode(scopePath);
    // resolve scope parameters
    scopePath = resolveScopeParameters(scopePath);
    // resolve system property parameters
    scopePath = resolveSystemPropertyParameters(scopePath);
    // cleanup scope path
    scopePath = cleanUpScopePath(scopePath);
    return scopePath;
  }

  /**
   * Resolve environment, cloud environment, data center and node template values
   */
  private String resolveEnvCloudEnvDcNode(String scopeTemplate) {
    // The consumer data center key is rewritten to the cloud key before the cloud replacement, so
    // both resolve to the same cloud value. Missing values become empty strings, and the stray
    // slashes they leave are handled by cleanUpScopePath.
    String lScopeTmpl = scopeTemplate;
    // the consumer datacenter key resolves the same as cloud
    lScopeTmpl = lScopeTmpl.replace(ClientContext.CONSUMER_DATACENTER.getScopeTemplateKey(),
        ScopeTemplate.CLOUD.getKey());
    lScopeTmpl = lScopeTmpl.replace(ScopeTemplate.ENVIRONMENT.getKey(), environment);
    lScopeTmpl = lScopeTmpl.replace(ScopeTemplate.CLOUD_ENVIRONMENT.getKey(),
        cloudEnvironment == null ? "" : cloudEnvironment);
    // A discovered cloudDc wins. Otherwise the client configuration's data center for the current
    // cloud is used, or an empty string when neither exists or there is no ConfigurationManager.
    String cloudDcFromCache = configurationMgr == null ? null
        : configurationMgr.getClientConfig().getCloudDc(this.cloud);

    lScopeTmpl = lScopeTmpl.replace(ScopeTemplate.CLOUD_DC.getKey(),
        cloudDc == null ? (cloudDcFromCache == null ? "" : cloudDcFromCache) : cloudDc);
    lScopeTmpl = lScopeTmpl.replace(ScopeTemplate.CLOUD.getKey(), cloud == null ? "" : cloud);
    lScopeTmpl = lScopeTmpl.replace(ScopeTemplate.NODE.getKey(), node == null ? "" : node);

    return lScopeTmpl;
  }

  /**
   * Each parameter of the consumer's bean replaces its "{name}" token. A name found nowhere in the
   * path throws ClientRuntimeException; the check is a plain substring search, not a search for
   * "{name}". Null values pass the check but leave the token for cleanup.
   */
  private String resolveScopeParameters(String scopePath) {
    String lScopePath = scopePath;
    ScopeTemplateBean scopeTemplateBean = getScopeTemplateBean(this.getConsumer());
    Map<String, String> spMap = scopeTemplateBean != null ? scopeTemplateBean.getScopeParamValueMap() : null;
    if (spMap != null && !spMap.isEmpty()) {
      for (Map.Entry<String, String> entry : spMap.entrySet()) {
        String name = entry.getKey();
        String value = entry.getValue();
        // is it valid scope parameter?
        int i = lScopePath.indexOf(name);
        if (i == -1) {
          throw new ClientRuntimeException("Invalid scope parameter " + name);
        }
        if (value != null) {
          lScopePath = lScopePath.replace("{" + name + "}", value);
        }
      }
    }
    return lScopePath;
  }

  /**
   * Splits the path on '/'. For each segment that starts with "${", it reads the system property
   * named between "${" and the first "}". A set property replaces that segment's text wherever it
   * occurs, and an unset one stays for cleanup. For example, "${region}" with region=east becomes
   * "east".
   */
  private String resolveSystemPropertyParameters(String scopePath) {

    String[] scopes = scopePath.split("/");
    String lScopePath = scopePath;

    for (String scope : scopes) {
      if (scope.startsWith(SYS_PROPERTY_PARAM_PREFIX)) {
        String name = scope.substring(2, scope.indexOf("}"));
        String value = System.getProperty(name);
        if (value != null) {
          lScopePath = lScopePath.replace(scope, value);
        }
      }
    }
    return lScopePath;
  }

  /**
   * Clean up the path
   */
  private String cleanUpScopePath(String scopePath) {
    // Example: "/prod/{zone}//east/" loses "/{zone}/" to become "/prod//east/", the double slash
    // collapses to "/prod/east/", and the trailing slash is then dropped.
    String lScopePath = scopePath;
    lScopePath = lScopePath.replaceAll(SYSTEM_PROPERTY_REGEX, "/"); // replace system properties with blank values
    lScopePath = lScopePath.replaceAll(TOKEN_REGEX, "/"); // if there are unresolved values, replace with empty.

    // replace two or more '/' with '/'
    lScopePath = lScopePath.replaceAll(DOUBLE_SLASH_REGEX, "/");
    // Drops the single trailing slash that can remain after collapsing.
    if (lScopePath.charAt(lScopePath.length() - 1) == '/') {
      lScopePath = lScopePath.substring(0, lScopePath.length() - 1);
    }
    return lScopePath;
  }

  /**
   * A null service returns null without a lookup, since ConcurrentHashMap rejects null keys.
   */
  private ScopeTemplateBean getScopeTemplateBean(String service) {
    if (service != null) {
      return this.scopeTemplateBeanMap.get(service);
    }
    return null;
  }

  /**
   * Deep-copies each bean through clone into a plain HashMap, so this context's parameter edits
   * stay separate from the source's.
   */
  private Map<String, ScopeTemplateBean> cloneScopeTemplateBeanMap(
      Map<String, ScopeTemplateBean> scopeTemplateBeanMap) {
    Map<String, ScopeTemplateBean> returnMap = null;
    if (scopeTemplateBeanMap != null) {
      returnMap = new HashMap<>();
      for (Map.Entry<String, ScopeTemplateBean> entry : scopeTemplateBeanMap.entrySet()) {
        String service = entry.getKey();
        ScopeTemplateBean bean = entry.getValue();
        returnMap.put(service, bean.clone());
      }
    }
    return returnMap;
  }

  /**
   * Uses the same four parts as equals. getScope resolves the template on each call, so the hash
   * is recomputed from the current chain, configuration and system properties every time.
   */
  @Override
  public int hashCode() {

    final int prime = 31;
    int result = 1;
    String serviceName = getConsumer();
    String scope = getScope();

    result = prime * result + (serviceName == null ? 0 : serviceName.hashCode());
    result = prime * result + scope.hashCode();
    result = prime * result + (configContextProperties == null ? 0 : configContextProperties.hashCode());
    result = prime * result + (providerContextProperties == null ? 0 : providerContextProperties.hashCode());

    return result;
  }

  /**
   * Requires the same runtime class, so a subclass instance never equals a plain BaseContext.
   * Environment, node and version take part only through the resolved scope.
   */
  @Override
  public boolean equals(Object obj) {
    boolean same = false;
    if (this == obj) {
      same = true;
    } else if (obj != null && getClass() == obj.getClass()) {

      BaseContext other = (BaseContext) obj;
      same = new EqualsBuilder().append(getConsumer(), other.getConsumer()).append(getScope(), other.getScope())
          .append(providerContextProperties, other.providerContextProperties)
          .append(configContextProperties, other.configContextProperties).isEquals();
    }
    return same;
  }

  /**
   * Calls getScope, so building the string runs full template resolution.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder().append("Context: [").append("Environment: ").append(getEnvironment())
        .append(", Cloud Environment: ").append(getCloudEnvironment()).append(", Cloud DC: ").append(getCloudDc())
        .append(", Cloud: ").append(getCloud()).append(", Node: ").append(getNode()).append(", Service : ")
        .append(getConsumer()).append(", Service Version : ").append(getVersion()).append(", Scope Template : ")
        .append(getScopeTemplate()).append(", Scope: ").append(getScope()).append("]");

    return sb.toString();
  }

}
