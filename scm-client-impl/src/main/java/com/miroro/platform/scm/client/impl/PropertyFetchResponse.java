/*
 * Collects the outcome of one property fetch: the resolved Properties, the store types the client
 * itself consulted, the consumer/scope/store triples reported by the service, a resolution reason
 * and processing times. Callers fill it through the add and set methods and read it back through
 * the getters. The getters hand out the live lists, not copies. getResolutionsAsProperties
 * flattens the service triples into one Properties object per entry.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.storage.PropertyStoreType;
import com.miroro.platform.services.scm.telemetry.dto.ProcessingTimes;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Container class for SCM value of a property and SCM resolution details.
 *  - ClientResolution refers to the resolution done by the client
 *  - Resolutions refers to the SCM service resolution details.
 *
 */
public class PropertyFetchResponse {

    private Properties properties;
    /**
     * Kept free of duplicates by addClientResolution, so each store type appears once, in the
     * order it was first added. The capacity of 2 only sizes the initial backing array; the list
     * still grows past it.
     */
    private List<PropertyStoreType> clientResolution = new ArrayList<>(2);

    private List<PropertyFetchResolution> resolutions = new ArrayList<>();
    private ConfigResolutionReason configResolutionReason;

    private ProcessingTimes processingTimes = new ProcessingTimes();

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public List<PropertyStoreType> getClientResolution() {
        return clientResolution;
    }

    public List<PropertyFetchResolution> getResolutions() {
        return resolutions;
    }

    public ConfigResolutionReason getConfigResolutionReason() {
        return configResolutionReason;
    }

    public void setConfigResolutionReason(ConfigResolutionReason configResolutionReason) {
        this.configResolutionReason = configResolutionReason;
    }

    public ProcessingTimes getProcessingTimes() {
        return processingTimes;
    }

    public void setProcessingTimes(ProcessingTimes processingTimes) {
        this.processingTimes = processingTimes;
    }

    /**
     * Each entry becomes a Properties with the keys consumer, scope and store. Properties rejects
     * null values, so a resolution with a null consumer or scope makes put throw, and a null store
     * fails inside getStoreAsString. An empty list yields null rather than an empty list, so
     * callers must check for null.
     */
    public List<Properties> getResolutionsAsProperties() {
        List<Properties> resolutionsList = new ArrayList<>();

        for(PropertyFetchResolution resolution : resolutions) {
            Properties props = new Properties();
            props.put("consumer", resolution.getConsumer());
            props.put("scope", resolution.getScope());
            props.put("store", resolution.getStoreAsString());

            resolutionsList.add(props);
        }

        return resolutionsList.isEmpty() ? null : resolutionsList;
    }

    public void setResolutions(List<PropertyFetchResolution> resolutions) {
        this.resolutions = resolutions;
    }

    /**
     * Uses a linear contains check, so repeated store types are ignored: adding A, B, A leaves [A,
     * B].
     */
    public void addClientResolution(PropertyStoreType resolution) {
        if(!clientResolution.contains(resolution)){
            clientResolution.add(resolution);
        }
    }

    public void addResolution(String consumer, String scope, PropertyStoreType store) {
        PropertyFetchResolution resolution = new PropertyFetchResolution(consumer, scope, store);
        resolutions.add(resolution);
    }

    /**
     * This is a non-static inner class, so each instance is bound to its enclosing response.
     * toString relies on that to print the outer properties alongside the triple.
     */
    private class PropertyFetchResolution {
        private String consumer;
        private String scope;
        private PropertyStoreType store;

        public PropertyFetchResolution(String consumer, String scope, PropertyStoreType store) {
            this.consumer = consumer;
            this.scope = scope;
            this.store = store;
        }

        public String getConsumer() {
            return consumer;
        }

        public String getScope() {
            return scope;
        }

        public String getStoreAsString() {
            return store.toString();
        }

        @Override
        public String toString() {
            return "PropertyFetchResolution [consumer=" + consumer + ", scope=" + scope + ", store=" + store
                    + ", properties=" + properties + "]";
        }
    }


}
