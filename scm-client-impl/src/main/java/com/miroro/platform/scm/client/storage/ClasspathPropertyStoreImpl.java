/*
 * Looks up a properties file as a classpath resource under environmentConfig and merges its
 * entries into the caller's aggregator. The result is reported as a PropertyFetchStatus.
 */
package com.miroro.platform.scm.client.storage;

import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ClasspathPropertyStoreImpl extends FilePropertyStoreImpl {
  
  private static final Logger LOG = LoggerFactory.getLogger(ClasspathPropertyStoreImpl.class);

  private static final String ENVIRONMENT_CONFIG_DIR = "environmentConfig";
  
  private static final String ENV_CONFIG_ROOT = ENVIRONMENT_CONFIG_DIR + "/";
  
  @Override
  public String getRootDir() {
    return ENVIRONMENT_CONFIG_DIR;
  }

  @Override
  public PropertyStoreType getStoreType() {
    return PropertyStoreType.CLASSPATH;
  }

  @Override
  public PropertyFetchStatus fetchProperties(String serviceName, String scope, String configName,
                                             Properties aggregator) {
    // Service "orders", scope "/eu" and config "db" give
    // environmentConfig/orders/eu/db.properties. The root scope "/" gives
    // environmentConfig/orders/db.properties. Scope is appended as is, so it must begin with a
    // slash.
    String filePath = ENV_CONFIG_ROOT +
        serviceName +
        ("/".equals(scope) ? "" : scope) + "/" +
        configName + ".properties";
    LOG.debug("Fetching configuration using file : {}", filePath);
    try {
      // A missing resource returns null here rather than throwing, which leads to NO_SUCH_CONFIG
      // below.
      InputStream inputStream = Thread.currentThread().getContextClassLoader()
                                                      .getResourceAsStream(filePath);
      if (inputStream != null) {
        // Parsing goes to the inherited single-argument overload, with the stream decoded as
        // UTF-8.
        Properties props = fetchProperties(
            new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))
        );
        LOG.debug("Resolved Properties using file '{}' : {}", filePath, props);
        // If parsing yields null, the aggregator is left untouched but the status is still OKAY.
        if (props != null) {
          aggregator.putAll(props);
        }
        return PropertyFetchStatus.OKAY;
      }
      return PropertyFetchStatus.NO_SUCH_CONFIG;
    } catch (FileNotFoundException ex) {
      LOG.debug("Configuration not found using file : {}", filePath);
      return PropertyFetchStatus.NO_SUCH_CONFIG;
    } catch (Exception ex) {
      LOG.debug(ex, "Error while reading configuration using file : {}", filePath);
      return PropertyFetchStatus.FAILED;
    }
  }
  
}
