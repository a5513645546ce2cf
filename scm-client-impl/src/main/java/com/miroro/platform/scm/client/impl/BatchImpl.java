/*
 * Groups typed configuration fetch responses by the name of their config class, so a caller can
 * pick one out by class and context properties. An instance starts empty and is filled by
 * addFetchResponse, or is built from a GetTypedConfigurationResponse whose entries become
 * TypedConfigFetchResponse lists holding the raw JSON and its context. A lookup takes the list for
 * the class name and returns the first entry whose context properties equal the ones asked for.
 * getConfigurations hands out the live map, so changes made through it affect later lookups.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.services.scm.dto.GetTypedConfigurationResponse;
import com.miroro.platform.services.scm.dto.TypedConfigurationResponse;
import com.miroro.platform.services.scm.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BatchImpl implements Batch{


  /**
   * Keyed by Class.getName(), for example "com.x.Foo"; one list can hold several responses for the
   * same class that differ only in their context properties.
   */
  private Map<String, List<TypedConfigFetchResponse<?>>> configMap = new HashMap<>();

  public BatchImpl(){

  }

  /**
   * It is assumed that GetTypedConfigResponse will have a key ->Value where Value is list of configs
   * being fetched with the same key. key is class name of config class.
   *
   * @param response the batch response to convert
   */
  public BatchImpl(GetTypedConfigurationResponse response) {

    for (Map.Entry<String, List<TypedConfigurationResponse>> entry : response.getConfigurations()
      .entrySet()) {
      // The response keys are stored as they arrive, so they must already be class names for
      // getFetchResponse to find them.
      configMap.put(entry.getKey(), convert(entry.getValue()));
    }
  }



  public void addFetchResponse(TypedConfigFetchResponse<?> fetchResponse) {
    Class<?> configClass = fetchResponse.getConfigClass();
    List<TypedConfigFetchResponse<?>> configList = configMap.get(configClass.getName());
    // The list for a class is created on its first response; later responses for that class are
    // appended without any duplicate check.
    if (null == configList) {
      configList = new ArrayList<>();
      configMap.put(configClass.getName(), configList);
    }
    configList.add(fetchResponse);

  }

  public Map<String, List<TypedConfigFetchResponse<?>>> getConfigurations() {
    return configMap;
  }

  public <T> T getConfiguration(Class<T> configClass, Properties contextProperties) {
    TypedConfigFetchResponse<T> fetchResponse = getFetchResponse(configClass, contextProperties);
    return (fetchResponse != null ? fetchResponse.getConfiguration() : null);
  }

  public <T> TypedConfigFetchResponse<T> getFetchResponse(Class<T> configClass, Properties contextProperties) {
    List<TypedConfigFetchResponse<?>> configs = configMap.get(configClass.getName());
    if (null == configs) {
      return null;
    }

    for (TypedConfigFetchResponse<?> config : configs) {
      // Properties.equals needs the same key/value pairs; if duplicates were added, the earliest
      // one wins.
      if (config.getContextProperties().equals(contextProperties)) {

        // This unchecked cast holds only because entries were filed under configClass's own name.
        return (TypedConfigFetchResponse<T>) config;
      }
    }
    return null;

  }

  private <T> List<TypedConfigFetchResponse<?>> convert(List<TypedConfigurationResponse> fromList) {
    List<TypedConfigFetchResponse<?>> toList = new ArrayList<>();
    // A null or empty list gives an empty list, never null.
    if (CommonUtil.hasData(fromList)) {
      for (TypedConfigurationResponse from : fromList) {
        toList.add(convert(from));
      }
    }

    return toList;

  }

  private TypedConfigFetchResponse<?> convert(TypedConfigurationResponse from) {

    TypedConfigFetchResponse<?> to = new TypedConfigFetchResponse<>();
    // Only the unparsed JSON and the context are copied; the config class is not set here.
    to.setConfigJson(from.getValue());
    to.setContextProperties(from.getContext());

    return to;
  }

}
