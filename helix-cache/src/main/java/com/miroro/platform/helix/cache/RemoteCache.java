/*
 * Holds the endpoint, auth name and password that a remote cache needs, on top of the name and
 * default time to live kept by AbstractCache. The constructor hands name and TTL up and stores the
 * three strings as given, null included. Only subclasses can read or change the endpoint, while
 * the credentials have public final accessors.
 */
package com.miroro.platform.helix.cache;

import java.io.Serializable;

public abstract class RemoteCache<K, V extends Serializable> extends AbstractCache<K, V> {

    private String authName;

    private String password;

    private String endpoint;

    protected RemoteCache(String name, int defaultTimeToLiveSeconds, String endpoint, String authName, String password) {
        // A negative TTL is replaced there by DEFAULT_TTL, so -1 yields 5.
        super(name, defaultTimeToLiveSeconds);
        this.authName = authName;
        this.password = password;
        this.endpoint = endpoint;
    }

    protected final String getEndpoint() {
        return endpoint;
    }

    protected final void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
        
    /**
     * @return the authName
     */
    public final String getAuthName() {
        return authName;
    }

    /**
     * @param authName the authName to set
     */
    public final void setAuthName(String authName) {
        this.authName = authName;
    }

    /**
     * @return the password
     */
    public final String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public final void setPassword(String password) {
        this.password = password;
    }
}
