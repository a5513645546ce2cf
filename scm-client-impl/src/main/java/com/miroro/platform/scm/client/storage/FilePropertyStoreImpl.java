/*
 * Abstract base for stores that read a properties file from the file system under a root directory
 * chosen by the subclass through getRootDir. It builds the path from service, scope and config
 * name, merges the parsed entries into the aggregator and reports a PropertyFetchStatus.
 */
package com.miroro.platform.scm.client.storage;

import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public abstract class FilePropertyStoreImpl extends PropertyStoreImpl {

  private static final Logger LOG = LoggerFactory.getLogger(FilePropertyStoreImpl.class);
  
  public abstract String getRootDir();

  @SuppressWarnings("resource")
  @Override
  public PropertyFetchStatus fetchProperties(String serviceName, String scope, String configName,
                                             Properties aggregator) {
    String filePath = null;
    try {
      StringBuilder sb = new StringBuilder(getRootDir())
                                 .append("/")
                                 .append(serviceName);
      // Root "/data", service "orders", scope "/eu" and config "db" give
      // /data/orders/eu/db.properties. Scope "/" is skipped, giving /data/orders/db.properties.
      if (!scope.equals("/")) {
        sb.append(scope);
      }
      sb.append("/")
        .append(configName)
        .append(".properties");
      if (LOG.isDebugEnabled()) {
        LOG.debug("Resolved file path : {}", sb);
      }
      // filePath is set only after the builder completes. A failure before this point, such as a
      // null scope, is logged with a null path and returns FAILED.
      filePath = sb.toString();
      Reader reader = new InputStreamReader(new FileInputStream(filePath), "UTF-8");
      Properties props = fetchProperties(new BufferedReader(reader));
      LOG.debug("Resolved Properties using file '{}' : {}", filePath, props);
      if (props != null) {
        aggregator.putAll(props);
      }
      return PropertyFetchStatus.OKAY;
    } catch (FileNotFoundException ex) {
      LOG.debug("Configuration not found using file : {}", filePath);
      return PropertyFetchStatus.NO_SUCH_CONFIG;
    } catch (Exception ex) {
      LOG.debug(ex, "Error while reading configuration using file : {}", filePath);
      return PropertyFetchStatus.FAILED;
    }
  }

}
