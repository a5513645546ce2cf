package com.miroro.platform.services.scm.telemetry.dto;

/**
 * 
 * The POJO to put the response times.
 */
public class ResponseTimes {

    /** The path. */
    private String path;

    /** The network time. */
    private long networkTime = -1L;

    /** The server time. */
    private long serverTime = -1L;

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param pPath the path to set
     */
    public void setPath(final String pPath) {
        this.path = pPath;
    }

    /**
     * @return the networkTime
     */
    public long getNetworkTime() {
        // Both times start at -1, meaning not set; path starts as null.
        return networkTime;
    }

    /**
     * @param pNetworkTime the networkTime to set
     */
    public void setNetworkTime(final long pNetworkTime) {
        this.networkTime = pNetworkTime;
    }

    /**
     * @return the serverTime
     */
    public long getServerTime() {
        return serverTime;
    }

    /**
     * @param pServerTime the serverTime to set
     */
    public void setServerTime(final long pServerTime) {
        this.serverTime = pServerTime;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        // The leading space shows inside a list: two entries print as "[ [path=/a, networkTime=5,
        // serverTime=3],  [path=/b, networkTime=-1, serverTime=-1]]".
        final StringBuilder sb = new StringBuilder(" [");
        sb.append("path=").append(path);
        sb.append(", networkTime=").append(networkTime);
        sb.append(", serverTime=").append(serverTime);
        sb.append("]");

        return sb.toString();
    }
}
