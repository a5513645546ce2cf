package com.miroro.platform.scm.client.storage;

/**
 * Outcome of one property fetch. NO_SUCH_CONFIG means the source was absent, not unreadable.
 */
public enum PropertyFetchStatus {
  
  /**
   * Fetch Failed
   */
  FAILED,
  
  /**
   * No Such Config Found
   */
  NO_SUCH_CONFIG,
  
  /**
   * No Problems
   */
  OKAY;

}
