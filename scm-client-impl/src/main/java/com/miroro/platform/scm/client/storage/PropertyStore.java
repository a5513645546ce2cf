package com.miroro.platform.scm.client.storage;

import com.miroro.platform.scm.client.LookupOrder;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.scm.client.impl.PropertyFetchResponse;

import java.util.Map;
import java.util.Properties;

/**
 * Mechanism for interacting with underlying property store.
 *
 */
public interface PropertyStore {
  
  /**
   * Propagate ConfigurationManager reference to a PropertyStore
   * @param instance - ConfigurationManager instance
   */
  void setConfigurationManager(ConfigurationManager instance);

  /**
   * Get the ConfigurationManager reference
   */
  ConfigurationManager getConfigurationManager();

  /**
   * Get the property store type
   * @return PropertyStoreType
   */
  PropertyStoreType getStoreType();

  /**
   * Method to fetch properties from a storage system and update an aggregator with applicable ones
   * @param  clientContext - Client Context
   * @param  configId - Configuration id
   * @param  propertyAggregator - Properties to update with the fetched ones
   * @param  searchOrder - A LookupOrder indicating the scope to inspect
   * @param  response - A PropertyFetchResponse collecting fetch details
   * @return PropertyFetchStatus
   */
  PropertyFetchStatus fetchProperties(Context clientContext,
                                      String configId,
                                      Properties propertyAggregator,
                                      LookupOrder searchOrder,
                                      PropertyFetchResponse response) ;
  
  /**
   * Return telemetry data for the implementation
   * @return Map<String, Object>
   */
  Map<String, Object> getTelemetryData();

}
