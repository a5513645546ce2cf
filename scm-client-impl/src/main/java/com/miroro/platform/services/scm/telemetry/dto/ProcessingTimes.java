package com.miroro.platform.services.scm.telemetry.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction for Processing times in Telemetry.
 */
public class ProcessingTimes {

    /** The total client time. */
    private long totalClientTime = -1L;

    /** The client processing time. */
    private long clientProcessingTime = -1L;

    /** The total network time. */
    private long totalNetworkTime = -1L;

    /** The total server time. */
    private long totalServerTime = -1L;

    /** The response times. */
    private List<ResponseTimes> responseTimes = new ArrayList<>();

    /**
     * @return the totalClientTime
     */
    public long getTotalClientTime() {
        // Every time starts at -1, so -1 reads as never set while a measured 0 stays distinct.
        return totalClientTime;
    }

    /**
     * @param pTotalClientTime the totalClientTime to set
     */
    public void setTotalClientTime(final long pTotalClientTime) {
        this.totalClientTime = pTotalClientTime;
    }

    /**
     * @return the clientProcessingTime
     */
    public long getClientProcessingTime() {
        return clientProcessingTime;
    }

    /**
     * @param pClientProcessingTime the clientProcessingTime to set
     */
    public void setClientProcessingTime(final long pClientProcessingTime) {
        this.clientProcessingTime = pClientProcessingTime;
    }

    /**
     * @return the totalNetworkTime
     */
    public long getTotalNetworkTime() {
        return totalNetworkTime;
    }

    /**
     * @param pTotalNetworkTime the totalNetworkTime to set
     */
    public void setTotalNetworkTime(final long pTotalNetworkTime) {
        this.totalNetworkTime = pTotalNetworkTime;
    }

    /**
     * @return the totalServerTime
     */
    public long getTotalServerTime() {
        return totalServerTime;
    }

    /**
     * @param pTotalServerTime the totalServerTime to set
     */
    public void setTotalServerTime(final long pTotalServerTime) {
        this.totalServerTime = pTotalServerTime;
    }

    /**
     * @return the responseTimes
     */
    public List<ResponseTimes> getResponseTimes() {
        // Returns the internal list itself; callers adding or removing entries change this object.
        // Never null, since the field starts as an empty list and has no setter.
        return responseTimes;
    }

    /**
     * @param pResponseTime the responseTime to add
     */
    public void addResponseTime(final ResponseTimes pResponseTime) {
        // Appends in call order; duplicates and null are accepted by ArrayList.
        this.responseTimes.add(pResponseTime);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        // Output has no class name. With one entry it reads "[totalClientTime=-1,
        // clientProcessingTime=-1, totalNetworkTime=-1, totalServerTime=-1, responseTimes=[
        // [path=/a, networkTime=5, serverTime=3]]]", the inner space coming from ResponseTimes.
        final StringBuilder sb = new StringBuilder("[");
        sb.append("totalClientTime=").append(totalClientTime);
        sb.append(", clientProcessingTime=").append(clientProcessingTime);
        sb.append(", totalNetworkTime=").append(totalNetworkTime);
        sb.append(", totalServerTime=").append(totalServerTime);
        sb.append(", responseTimes=").append(responseTimes);
        sb.append("]");

        return sb.toString();
    }
}
