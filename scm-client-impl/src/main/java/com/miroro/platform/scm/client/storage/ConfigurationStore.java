/*
 * Contract for configuration stores that report their PropertyStoreType and return configuration
 * for a Context. They return either a typed response for a given class or a Batch.
 */
package com.miroro.platform.scm.client.storage;

import com.miroro.platform.scm.client.Batch;
import com.miroro.platform.scm.client.context.Context;
import com.miroro.platform.scm.client.exception.ClientException;
import com.miroro.platform.services.scm.dto.GetTypedConfigurationResponse;

public interface ConfigurationStore {
  
  PropertyStoreType getStoreType();
  
  <T> GetTypedConfigurationResponse getConfiguration(Context context, Class<T> clazz) throws ClientException;
  
  Batch getConfigurations(Context context) throws ClientException;

}
