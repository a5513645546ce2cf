/*
 * Works out the consuming application's name and version, and the versions of the SCM client
 * modules present. The name and version are each taken from the first source that yields a
 * non-null value: a system property, then pom.properties from the deployed web app's
 * META-INF/maven tree, then an environment variable. Client versions come from every ClientInfo
 * provider found through ServiceLoader. The pom file is searched for and read at most once, then
 * kept in pomProperties.
 */
package com.miroro.platform.scm.client.execution;

import com.miroro.platform.scm.client.ClientInfo;
import com.miroro.platform.scm.client.util.FileUtils;
import com.miroro.platform.services.scm.enums.ClientContext;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;

public final class ContextDiscoveryImpl extends ContextDiscoveryBase {

	private static final Logger LOG = LoggerFactory
			.getLogger(ContextDiscoveryImpl.class);

	/**
	 * Null until the first getPomProperty call loads it. When no file is found, an empty
	 * Properties is stored, so the search is not repeated.
	 */
	private Properties pomProperties;
	/**
	 * Providers registered under META-INF/services for ClientInfo, loaded once for the class and
	 * iterated in discoverClientVersions.
	 */
	private static final ServiceLoader<ClientInfo> CLIENT_INFOS = ServiceLoader
			.load(ClientInfo.class);

	@Override
	protected void discoverAppName() {
		// The pom and environment lookups run only while the value is still null. For example,
		// with no system property and a pom artifactId present, the environment variable is never
		// read.
		appName = getSystemProperty(ClientContext.CONSUMER_APP_NAME);
		if (appName == null) {
			appName = getPomProperty("artifactId");
		}
		appName = appName != null ? appName : (getEnvProperty(ClientContext.CONSUMER_APP_NAME));
	}

	@Override
	protected void discoverAppVersion() {
		// Uses the same precedence as discoverAppName, but reads the pom's version key.
		appVersion = getSystemProperty(ClientContext.CONSUMER_APP_VERSION);
		if (appVersion == null) {
			appVersion = getPomProperty("version");
		}
		appVersion = appVersion != null ? appVersion : getEnvProperty(ClientContext.CONSUMER_APP_VERSION);
	}

	@Override
	protected void discoverClientVersions() {
      // Providers whose artifactId is blank are skipped, so they add no entry to clientVersions.
      for (ClientInfo clientInfo : CLIENT_INFOS) {
          String scmClientModule = clientInfo.getInfo("artifactId");
          if (StringUtils.isNotBlank(scmClientModule)) {
              clientVersions.put(scmClientModule, clientInfo.getInfo("version"));
          }
      }
        LOG.info("Discovered Client Versions: {}", clientVersions);
	}


    /**
     * Searches depth-first from directoryName for the first file named pom.properties, ignoring
     * case, and returns its absolute path or null. listFiles returns null for a path that is not a
     * readable directory, which ends that branch. Sibling order follows listFiles, so when several
     * modules have a pom.properties, which one is found is not fixed.
     */
    private String getPomPath(String directoryName) {
        String filePath = null;
        File directory = new File(directoryName);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        if (fList == null || fList.length <= 0) return filePath;

        for (File file : fList) {
            if (file.isFile()) {
                if (file.getName().equalsIgnoreCase("pom.properties")) {
                    filePath = file.getAbsolutePath();
                    break;
                }
            } else if (file.isDirectory()) {
                // A hit in a subdirectory stops the scan, while a null result lets the loop go on
                // to the next sibling.
                filePath = getPomPath(file.getAbsolutePath());
                if (filePath != null) {
                    break;
                }
            }
        }
        return filePath;
    }

    private Properties configureFromPomProperties(String path) {
        return FileUtils.readProperties(path);
    }

    /**
     * Cuts the code source path at WEB-INF and appends META-INF/maven, so
     * /srv/app/WEB-INF/classes/ becomes /srv/app/META-INF/maven. A null at any step, or a path
     * without WEB-INF, returns the empty Properties.
     */
    private Properties loadPomProperties() {
        Properties props = new Properties();
        ProtectionDomain pd = getClass().getProtectionDomain();
        if(pd != null) {
            CodeSource cs = pd.getCodeSource();
            if(cs != null) {
                URL location = cs.getLocation();
                if(location != null) {
                    String path = location.getPath();
                    if(path != null && path.contains("WEB-INF")) {
                        String mavenPath = path.substring(0, path.indexOf("WEB-INF")) + "META-INF/maven";
                        String pomPath = getPomPath(mavenPath);
                        LOG.info("Reading consumer's pom.properties file : {}", pomPath);
                        if (pomPath != null)
                            props = configureFromPomProperties(pomPath);
                    }
                }
            }
        }
        return props;
    }

	private String getPomProperty(String key) {
		if (pomProperties == null) {
			pomProperties = loadPomProperties();
		}
		return pomProperties.getProperty(key);
	}
}
