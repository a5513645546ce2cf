package com.miroro.platform.scm.client.storage;

import com.miroro.platform.scm.client.exception.ClientException;
import com.miroro.platform.services.scm.dto.GetChangesResponse;

import java.util.List;

/**
 * Contract for interacting with SCM changes storage system to fetch configuration
 * change notifications
 */
public interface ChangeNotificationStore {
  
  /**
   * Fetch configuration change notifications from underlying store
   * @param  configIds - List of configuration ids
   * @param  bustCache - whether to bust the cache
   * @return GetChangesResponse
   */
  public GetChangesResponse getChanges(List<String> configIds, boolean bustCache) throws ClientException;
  
}
