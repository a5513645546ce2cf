package com.miroro.platform.scm.client.execution;

import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.exception.ClientRuntimeException;
import com.miroro.platform.scm.client.util.FileUtils;
import com.miroro.platform.services.scm.enums.ClientContext;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves the deployment context once, at construction. Each value is tried against sources in a
 * fixed order, and the first non-null value wins. A value that no source supplies stays null.
 */
public abstract class ContextDiscoveryBase implements ContextDiscovery {
	
	private static final Logger LOG = LoggerFactory.getLogger(ContextDiscoveryBase.class);
	
	/** The artifact id element name in the pom.properties file */
	protected static final String POM_ARTIFACT_ID = "artifactId";
	/** The version element name in the pom.properties file */
	protected static final String POM_ARTIFACT_VERSION = "version";
	/** The properties file that marks an app's maven information */
	protected static final String POM_PROPERTIES = "pom.properties";
	/** The profile that contains the OneOps properties */
	private static final String ONEOPS_CONF_LOCATION = "/etc/profile.d/oneops.conf";

	/** the deployment environment */
	protected String environment;
	/** the deployment cloud environment */
	protected String cloudEnvironment;
	/** the deployment cloud DC */
	protected String cloudDc;
	/** the deployment cloud name */
	protected String cloud;
	/** the specific server in a cloud where app is deployed */
	protected String node;
	/** the deployed application's name as configured */
	protected String appName;
	/** the deployed application's version */
	protected String appVersion;
	/** the deployed application's server IP address */
	protected String ipAddress;
	/** The versions of SCM client libraries found and successfully read. */
	protected Map<String,String> clientVersions = new HashMap<String,String>();

	// Various sources of properties
	/** The env.properties from the application's deployment */
	protected Properties envProperties;
	/** The OneOps file properties from the application's deployment */
	protected Properties oneOpsProperties;

	/**
	 * The order matters: discoverNode must run before discoverCloud, because discoverCloud falls
	 * back to a prefix of node. These are overridable calls made from a constructor, so a
	 * subclass's own field initializers have not yet run when its overrides execute.
	 */
	public ContextDiscoveryBase() {
		discoverNode();
		discoverEnvironment();
		discoverCloudEnvironment();
		discoverCloudDc();
		discoverCloud();
		discoverAppName();
		discoverAppVersion();
		discoverClientVersions();		
	}
	
	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getEnvironment()
	 */
	@Override
	public String getEnvironment() {
		return environment;
	}
	
	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getCloudEnvironment()
	 */
	@Override
	public String getCloudEnvironment() {
		return cloudEnvironment;
	}

	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getCloudDc()
	 */
	@Override
	public String getCloudDc() {
		return cloudDc;
	}
	
	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getCloud()
	 */
	@Override
	public String getCloud() {
		return cloud;
	}

	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getNode()
	 */
	@Override
	public String getNode() {
		return node;
	}

	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getIpAddress()
	 */
	@Override
	public String getIpAddress() {
		return ipAddress;
	}

	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getAppName()
	 */
	@Override
	public String getAppName() {
		return appName;
	}

	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getAppVersion()
	 */
	@Override
	public String getAppVersion() {
		return appVersion;
	}
	
	/* (non-Javadoc)
	 * @see com.miroro.platform.scm.client.ContextDiscovery#getClientVersions()
	 */
	@Override
	public Map<String, String> getClientVersions() {
		return clientVersions;
	}
	
	/**
	 * Discovers the environment that the client application is deployed to.
	 */
	protected void discoverEnvironment() {
		// First, try System properties
		environment = getSystemProperty(ClientContext.CONSUMER_APP_ENVIRONMENT);
		
		// Second, try env.properties
		environment = environment != null ? environment : 
			getEnvProperty(ClientContext.CONSUMER_APP_ENVIRONMENT);
	}
	
	/**
	 * Discovers the cloud environment that the client application is deployed to.
	 */
	protected void discoverCloudEnvironment() {
		// First, try System properties
		cloudEnvironment = getSystemProperty(ClientContext.CONSUMER_CLOUD_ENVIRONMENT);

		// Second, try OneOps properties
		cloudEnvironment = cloudEnvironment != null ? cloudEnvironment : 
			getOneOpsProperty(ClientContext.CONSUMER_CLOUD_ENVIRONMENT);
		
		// Third, try env.properties
		cloudEnvironment = cloudEnvironment != null ? cloudEnvironment : 
			getEnvProperty(ClientContext.CONSUMER_CLOUD_ENVIRONMENT);
	}
	
	/**
	 * Discovers the cloud DC that the client application is deployed to.
	 */
	protected void discoverCloudDc() {
		// First, try System properties
		cloudDc = getSystemProperty(ClientContext.CONSUMER_CLOUD_DC);

		// Second, try OneOps properties
		cloudDc = cloudDc != null ? cloudDc : getOneOpsProperty(ClientContext.CONSUMER_CLOUD_DC);

		// Third, try env.properties
		cloudDc = cloudDc != null ? cloudDc : getEnvProperty(ClientContext.CONSUMER_CLOUD_DC);
	}
	
	/**
	 * Discovers the cloud name that the client application is deployed to.
	 */
	protected void discoverCloud() {
		// First, try System properties
		cloud = getSystemProperty(ClientContext.CONSUMER_CLOUD);
		// Unlike the other values, cloud accepts a second system property as an alias. That alias
		// is only consulted when the CONSUMER_CLOUD system property is unset.
		cloud = cloud != null ? cloud : getSystemProperty(ClientContext.CONSUMER_DATACENTER);

		// Second, try OneOps properties
		cloud = cloud != null ? cloud : getOneOpsProperty(ClientContext.CONSUMER_CLOUD);

		// Third, use the part of the node name before the first "-" as the cloud
		if (cloud == null && node != null) {
			// For example, node "ab-node1" gives cloud "ab". A node without any dash leaves cloud
			// unresolved at this step.
			int dashNdx = node.indexOf("-");
			if ( dashNdx > -1) {
				cloud = node.substring(0, dashNdx);
			}
		}

		// Finally, try env.properties
		cloud = cloud != null ? cloud : getEnvProperty(ClientContext.CONSUMER_CLOUD);
		// The env.properties alias is the last resort, so an env.properties value never overrides
		// one derived from the node name.
		cloud = cloud != null ? cloud : getEnvProperty(ClientContext.CONSUMER_DATACENTER);
	}

	/**
	 * Discovers the node name that the client application is deployed to. This method also
	 * discovers the IP address of that node via the {@link InetAddress}.
	 */
	protected void discoverNode() {
		String hostName = null;
		// A node given as a system property wins over every other source. ipAddress is only ever
		// set from InetAddress, and stays null if the local host cannot be resolved.
		node = getSystemProperty(ClientContext.CONSUMER_NODE);

		try {
			InetAddress addr = InetAddress.getLocalHost();
			ipAddress = addr.getHostAddress();
			hostName = addr.getCanonicalHostName();

			// This lookup sits inside the try, so when getLocalHost fails the OneOps node name is
			// skipped as well. The domain part is stripped, e.g. "node1.sub.example" becomes
			// "node1".
			String ciName = getOneOpsProperty(ClientContext.CONSUMER_NODE);
			if (ciName != null && node == null) {
				node = ciName.contains(".") ? ciName.substring(0, ciName.indexOf(".")) : ciName;
			}
		} catch (UnknownHostException e) {
			LOG.error(e, "SCM: Error reading node name from InetAddress");
		}

		node = node != null ? node : getEnvProperty(ClientContext.CONSUMER_NODE);
		
		// Fall back to the host name unless it is just the IP address
		if (node == null && hostName != null && !hostName.equals(ipAddress)) {
			node = hostName;
		}
	}

	/**
	 * Discovers the name of the application that the client is running within.
	 */
	protected void discoverAppName() {
		// First, try System properties
		appName = getSystemProperty(ClientContext.CONSUMER_APP_NAME);

		// Second, try env.properties
		appName = appName != null ? appName : 
			getEnvProperty(ClientContext.CONSUMER_APP_NAME);
	}

	/**
	 * Discovers the version of the application that the client is running within.
	 */
	protected void discoverAppVersion() {
		// First, try System properties
		appVersion = getSystemProperty(ClientContext.CONSUMER_APP_VERSION);

		// Second, try env.properties
		appVersion = appVersion != null ? appVersion : 
			getEnvProperty(ClientContext.CONSUMER_APP_VERSION);
	}

	/**
	 * Discovers the client version(s) known to the current deployment.
	 */
	protected abstract void discoverClientVersions();

	/**
	 * Reads a System property for the given {@link ClientContext}. If a system
	 * property isn't defined for the key, returns <code>null</code>.
	 * 
	 * @param key the key
	 * @return the system property associated with the key
	 */
	protected String getSystemProperty(ClientContext key) {
		// Some keys have no system property name. Returning null here avoids
		// System.getProperty(null), which throws NullPointerException.
		if (key.getSystemProperty() == null) {
			return null;
		}
		
		return System.getProperty(key.getSystemProperty());
	}

	/**
	 * Reads a context discovery property from the env.properties file for the 
	 * given {@link ClientContext}. The file is loaded once and cached so that
	 * repeated requests to this method don't continue to read the file.
	 * If no property is defined for the key, returns <code>null</code>.
	 * 
	 * @param key the key
	 * @return the discovery property associated with the key
	 */
	protected String getEnvProperty(ClientContext key) {
		// The file is loaded even when the key has no env name. A missing file yields an empty
		// set, so it is not retried. If loading throws, envProperties stays null and the next call
		// tries again.
		if (envProperties == null) {
			envProperties = loadEnvProperties();
		}
		
		if (key.getEnvProperty() == null) {
			return null;
		}
		
		return envProperties.getProperty(key.getEnvProperty());
	}

	/**
	 * Reads a context discovery property from the OneOps conf file for the
	 * given {@link ClientContext}. The file is loaded once and cached so that
	 * repeated requests to this method don't continue to read the file.
	 * If no property is defined for the key or if the file can't be loaded,
	 * returns <code>null</code>.
	 * <p>
	 * If the property is not in the profile.d file, this method checks
	 * whether the OneOps property name is defined as a Java system property.
	 * 
	 * @param key the key
	 * @return the discovery property associated with the key
	 */
	protected String getOneOpsProperty(ClientContext key) {
		if (oneOpsProperties == null) {
			oneOpsProperties = loadOneOpsProperties();
		}

		// Look up potential values for the property we're interested in
		if (key.getOneOpsProperty() != null && oneOpsProperties.containsKey(key.getOneOpsProperty())) {
			return oneOpsProperties.getProperty(key.getOneOpsProperty());
		} 
		
		// Fall back to a system property with the same name
		if (key.getOneOpsProperty() != null) {
			return System.getProperty(key.getOneOpsProperty());
		}
		
		return null;
	}

	/**
	 * Retrieves the {@link Properties} in <b>env.properties</b> within the
	 * caller's ClassPath.
	 * 
	 * @return the context discovery properties, empty if the file is not found
	 */
	protected Properties loadEnvProperties() {
		Properties props = new Properties(); 
		// The context class loader of the calling thread decides which env.properties is found.
		InputStream inStream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("env.properties"); 

		if (inStream == null) {
			// Returning an empty set of properties keeps this from getting called again and again 
			LOG.info("SCM: env.properties was not found.");
			return props;
		} 

		try {
		props.load(inStream);
			LOG.info("SCM: Successfully loaded env.properties.");
			
			return props;
		} catch (IOException e) {
			// This is unchecked, so a read failure during construction propagates out of the
			// ContextDiscoveryBase constructor.
			throw new ClientRuntimeException("env.properties could not be loaded", e);
		}
	}

	/**
	 * Retrieves the {@link Properties} in <b>profile.d/oneops.conf</b>.
	 * 
	 * @return the OneOps properties, empty if the file is missing or unreadable
	 */
	protected Properties loadOneOpsProperties() {
		Properties props = new Properties();
		
		// Any failure to read the file is only logged. An empty set is returned, so OneOps lookups
		// fall back to system properties.
		if (FileUtils.exists(ONEOPS_CONF_LOCATION)) {
			try {
				props = FileUtils.readProperties(ONEOPS_CONF_LOCATION);
			} catch (Exception ex) {
				LOG.warn("Unable to find the OneOps Conf file : {}", ONEOPS_CONF_LOCATION);
			}
		}
		
		return props;
	}	
	
	/**
	 * Unresolved values print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder()
			.append("Discovered Context [")
			.append("\n\tEnvironment: ").append(environment)
			.append("\n\tCloud Environment: ").append(cloudEnvironment)
			.append("\n\tCloud DC: ").append(cloudDc)
			.append("\n\tCloud: ").append(cloud)
			.append("\n\tNode: ").append(node)
			.append("\n\tApp Name: ").append(appName)
			.append("\n\tApp Version: ").append(appVersion)
			.append("\n\tIP Address: ").append(ipAddress)
			.append("\n\tClient Versions: ").append(clientVersions)
			.append("\n]"); 

		return sb.toString();
	}
}
