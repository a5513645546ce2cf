/*
 * Reads override properties files from an overrides directory under the client's configured root
 * directory.
 */
package com.miroro.platform.scm.client.storage;

import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.scm.client.util.FileUtils;

public class LocalOverridePropertyStoreImpl extends FilePropertyStoreImpl {

  private static final String OVERRIDES_DIR = "overrides";

  private String localOverrideBaseDir;

  @Override
  public void setConfigurationManager(ConfigurationManager configurationManager) {
    // The root directory is derived here, so getRootDir returns null until a ConfigurationManager
    // has been set.
    this.configurationManager = configurationManager;
    localOverrideBaseDir = FileUtils.getLocalDataPath(configurationManager.getClientConfig()
        .getRootDirectory(), OVERRIDES_DIR);
  }

  @Override
  public String getRootDir() {
    return localOverrideBaseDir;
  }

  @Override
  public PropertyStoreType getStoreType() {
    return PropertyStoreType.LOCAL_OVERRIDE;
  }

}
