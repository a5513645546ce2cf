/*
 * Four constants naming why a configuration is resolved again.
 */
package com.miroro.platform.scm.client.impl;

public enum ConfigResolutionReason {
  CHANGE,REQUEST, EXPIRED,  REFRESH
}
