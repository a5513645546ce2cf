package com.miroro.platform.helix.cache.config;

import com.miroro.platform.helix.cache.AbstractCache;

import java.io.Serializable;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Bean to hold individual cache configuration
 *
 */
public final class DistributedCacheConfig implements Serializable {


    /**
     * Default serial id
     */
    private static final long serialVersionUID = -194533533815549366L;

    /**
     * The default max total connections
     */
    protected final static int DEFAULT_MAX_TOTAL_CONNECTIONS = 30;

    /**
     * The default http connection timeout (The HTTP timeout)
     */
    protected final static int DEFAULT_HTTP_CONNECTION_TIMEOUT = 2000;

    /**
     * The default connection timeout
     */
    protected final static int DEFAULT_CONNECTION_TIMEOUT_MILLIS = 3000;

    /**
     * The cache name
     */
    private String name;

    /**
     * The cache default entry time to live
     */
    private int defaultTimeToLiveSeconds = AbstractCache.DEFAULT_TTL;
    
    /**
     * The default operation timeout
     */
    private Long operationTimeoutMillis = AbstractCache.DEFAULT_ASYNC_OPS_TIMEOUT;

    /**
     * The auth name for the remote cache
     */
    private String authName;

    /**
     * The password for the remote cache
     */
    private String password;

    /**
     * The remote cache endpoint
     */
    private String endPoint;

    /**
     * True if the data traffic is encrypted, false otherwise
     */
    private boolean encryptInTransit = false;

    /**
     * The maximum number of connections that the cache client can have
     */
    private int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;

    /**
     * The connection timeout (also HTTP timeout) in milliseconds of individual connections for HTTP.
     */
    private int httpConnectionTimeout = DEFAULT_HTTP_CONNECTION_TIMEOUT;

    /**
     * The connection timeout, in milliseconds, allowed to obtain a connection from an HTTP Pool
     */
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MILLIS;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the defaultTimeToLiveSeconds
     */
    public int getDefaultTimeToLiveSeconds() {
        return defaultTimeToLiveSeconds;
    }

    /**
     * @param defaultTimeToLiveSeconds the defaultTimeToLiveSeconds to set
     */
    public void setDefaultTimeToLiveSeconds(int defaultTimeToLiveSeconds) {
        // Stored without checks. AbstractCache replaces negative values with DEFAULT_TTL only when
        // this value is passed to it.
        this.defaultTimeToLiveSeconds = defaultTimeToLiveSeconds;
    }
    
    /**
     * @return the operationTimeoutMillis
     */
    public Long getOperationTimeoutMillis() {
        return operationTimeoutMillis;
    }

    /**
     * @param operationTimeoutMillis the operationTimeoutMillis to set
     */
    public void setOperationTimeoutMillis(Long operationTimeoutMillis) {
        // Stored without checks, null included. AbstractCache.setOperationTimeoutMillis turns
        // values of zero or less into 2000.
        this.operationTimeoutMillis = operationTimeoutMillis;
    }

    /**
     * @return the authName
     */
    public String getAuthName() {
        return authName;
    }

    /**
     * @param authName the authName to set
     */
    public void setAuthName(String authName) {
        this.authName = authName;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the endPoint
     */
    public String getEndPoint() {
        return endPoint;
    }

    /**
     * @param endPoint the endPoint to set
     */
    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    /**
     * @return the encryptInTransit
     */
    public boolean isEncryptInTransit() {
        // Defaults to false when the configuration does not set it.
        return encryptInTransit;
    }

    /**
     * @param encryptInTransit the encryptInTransit to set
     */
    public void setEncryptInTransit(boolean encryptInTransit) {
        this.encryptInTransit = encryptInTransit;
    }

    /**
     * @return the maxTotalConnections
     */
    public int getMaxTotalConnections() {
        return maxTotalConnections;
    }

    /**
     * @param maxTotalConnections the maxTotalConnections to set
     */
    public void setMaxTotalConnections(int maxTotalConnections) {
        // No bounds check here. The value stays 30 unless the configuration sets it.
        this.maxTotalConnections = maxTotalConnections;
    }

    /**
     * @return the httpConnectionTimeout
     */
    public int getHttpConnectionTimeout() {
        return httpConnectionTimeout;
    }

    /**
     * @param httpConnectionTimeout the httpConnectionTimeout to set
     */
    public void setHttpConnectionTimeout(int httpConnectionTimeout) {
        // Timeout for an individual HTTP connection, in milliseconds. The default is 2000. It is
        // separate from connectionTimeout.
        this.httpConnectionTimeout = httpConnectionTimeout;
    }

    /**
     * @return the connectionTimeout
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * @param connectionTimeout the connectionTimeout to set
     */
    public void setConnectionTimeout(int connectionTimeout) {
        // Time allowed to obtain a connection from the pool, in milliseconds. The default is 3000.
        // It is separate from httpConnectionTimeout.
        this.connectionTimeout = connectionTimeout;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A new Yaml instance is built on each call. The bean's readable properties are written
        // out as a YAML document, without the credentials.
        Yaml yaml = new Yaml(new CredentialFreeRepresenter());
        return yaml.dump(this);
    }

    /**
     * Writes beans as YAML without their authName and password properties.
     */
    public static class CredentialFreeRepresenter extends Representer {

        public CredentialFreeRepresenter() {
            super(new DumperOptions());
        }

        @Override
        protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue,
                Tag customTag) {
            if ("authName".equals(property.getName()) || "password".equals(property.getName())) {
                return null;
            }
            return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
        }
    }
}
