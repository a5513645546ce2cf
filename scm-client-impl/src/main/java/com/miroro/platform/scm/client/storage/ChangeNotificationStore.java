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
   * @param  services - List of service names
   * @param  includeAdminChanges - whether changes made by administrators are included
   * @return GetChangesResponse
   */
  public GetChangesResponse getChanges(List<String> services, boolean includeAdminChanges) throws ClientException;
  
}
