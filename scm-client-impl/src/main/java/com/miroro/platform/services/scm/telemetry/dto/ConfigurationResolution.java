package com.miroro.platform.services.scm.telemetry.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The DTO to send the client resolution details with server responses and
 * traces.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationResolution implements Serializable {

    /**
     * With field access, JAXB binds every non-static, non-transient field under its own name, so
     * renaming a field changes the XML element name. The fixed UID keeps Java serialization stable
     * across compatible edits.
     */
    private static final long serialVersionUID = 2053160256936322783L;

    /** The scope. */
    private String scope;

    /** The scope template. */
    private String scopeTemplate;

    /** The config name. */
    private String configName;

    /** The lookup order. */
    private String lookupOrder;

    /** The properties. */
    private Properties resolvedProperties;

    /** The client property resolution entries. */
    private List<String> clientResolution;

    /** The resolutions. */
    private List<Properties> resolutions;

    /** The create time. */
    private String createTime;

    /** The last update time. */
    private String lastUpdateTime;

    /** The update count. */
    private long updateCount;

    /** The expired. */
    private boolean expired;

    /** The processing times. */
    private ProcessingTimes processingTimes;

    /** The reason. */
    private String reason;

    /** The client context. */
    private Map<String, String> clientContext;

    /**
     * Get Scope.
     * 
     * @return String
     */
    public String getScope() {
        return scope;
    }

    /**
     * Set Scope.
     * 
     * @param pScope
     *            the scope to set
     */
    public void setScope(final String pScope) {
        this.scope = pScope;
    }

    /**
     * Get Scope Template.
     * 
     * @return String
     */
    public String getScopeTemplate() {
        return scopeTemplate;
    }

    /**
     * Set Scope Template.
     * 
     * @param pScopeTemplate
     *            the scopeTemplate to set
     */
    public void setScopeTemplate(final String pScopeTemplate) {
        this.scopeTemplate = pScopeTemplate;
    }

    /**
     * Get Config Name.
     * 
     * @return String
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * Set Config Name.
     * 
     * @param pConfigName
     *            the configName to set
     */
    public void setConfigName(final String pConfigName) {
        this.configName = pConfigName;
    }

    /**
     * Get Lookup Order.
     * 
     * @return String
     */
    public String getLookupOrder() {
        return lookupOrder;
    }

    /**
     * Set Lookup Order.
     * 
     * @param pLookupOrder
     *            the lookupOrder to set
     */
    public void setLookupOrder(final String pLookupOrder) {
        this.lookupOrder = pLookupOrder;
    }

    /**
     * Get Resolved Properties.
     * 
     * @return Properties
     */
    public Properties getResolvedProperties() {
        // Returns the live object, not a copy.
        return resolvedProperties;
    }

    /**
     * Set the properties.
     * 
     * @param pResolvedProperties
     *            the properties to set
     */
    public void setResolvedProperties(final Properties pResolvedProperties) {
        // Stores the given Properties object itself; later puts by the caller change this
        // resolution. Null is kept as is.
        this.resolvedProperties = pResolvedProperties;
    }

    /**
     * Get Client Resolution.
     * 
     * @return the client resolution list
     */
    public List<String> getClientResolution() {
        // Live list; changes made by callers affect this object.
        return clientResolution;
    }

    /**
     * Set Client Resolution.
     * 
     * @param pClientResolution
     *            the clientResolution to set
     */
    public void setClientResolution(final List<String> pClientResolution) {
        // The list reference is kept as given; null stays null and is not replaced by an empty
        // list.
        this.clientResolution = pClientResolution;
    }

    /**
     * Get Update Count.
     * 
     * @return long
     */
    public long getUpdateCount() {
        // A primitive that starts at 0, so an unset count and a real count of zero look the same.
        return updateCount;
    }

    /**
     * Get Create Time.
     * 
     * @return String
     */
    public String getCreateTime() {
        return createTime;
    }

    /**
     * Set Create Time.
     * 
     * @param pCreateTime
     *            the createTime to set
     */
    public void setCreateTime(final String pCreateTime) {
        // Kept as a plain string; no format is checked here.
        this.createTime = pCreateTime;
    }

    /**
     * Get Last Update Time.
     * 
     * @return the lastUpdateTime
     */
    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Set Last Update Time.
     * 
     * @param pLastUpdateTime
     *            the lastUpdateTime to set
     */
    public void setLastUpdateTime(final String pLastUpdateTime) {
        this.lastUpdateTime = pLastUpdateTime;
    }

    /**
     * Set Update Count.
     * 
     * @param pUpdateCount
     *            the updateCount to set
     */
    public void setUpdateCount(final long pUpdateCount) {
        this.updateCount = pUpdateCount;
    }

    /**
     * isExpired.
     * 
     * @return boolean
     */
    public boolean isExpired() {
        // Defaults to false when never set.
        return expired;
    }

    /**
     * Set Expired.
     * 
     * @param pExpired
     *            the expired to set
     */
    public void setExpired(final boolean pExpired) {
        this.expired = pExpired;
    }

    /**
     * Get Resolutions.
     * 
     * @return the resolutions
     */
    public List<Properties> getResolutions() {
        return resolutions;
    }

    /**
     * Set the resolutions.
     * 
     * @param pResolutions
     *            the resolutions to set
     */
    public void setResolutions(final List<Properties> pResolutions) {
        // Reference kept as given, null allowed; entries are separate Properties objects printed
        // in list order.
        this.resolutions = pResolutions;
    }

    /**
     * Return the processingTimes.
     * 
     * @return the processingTimes
     */
    public ProcessingTimes getProcessingTimes() {
        return processingTimes;
    }

    /**
     * Set the processingTimes.
     * 
     * @param pProcessingTimes
     *            the processingTimes to set
     */
    public void setProcessingTimes(final ProcessingTimes pProcessingTimes) {
        // May stay null; toString then prints "processingTimes=null".
        this.processingTimes = pProcessingTimes;
    }

    /**
     * Return the reason.
     * 
     * @return the reason
     */
    public String getReason() {
        return reason;
    }

    /**
     * @param pReason
     *            the reason to set
     */
    public void setReason(final String pReason) {
        this.reason = pReason;
    }

    /**
     * @return the clientContext
     */
    public Map<String, String> getClientContext() {
        // Held by reference; null until set.
        return clientContext;
    }

    /**
     * @param pClientContext
     *            the clientContext to set
     */
    public void setClientContext(final Map<String, String> pClientContext) {
        this.clientContext = pClientContext;
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {

        // Fields print in this fixed order, starting with configName rather than declaration
        // order. StringBuilder.append turns null fields into "null", so nothing here throws on
        // unset values. Whole property sets and nested timings are printed, so output grows with
        // the resolved properties.
        final StringBuilder sb = new StringBuilder("ConfigurationResolution [");
        sb.append("configName=").append(configName);
        sb.append(", scope=").append(scope);
        sb.append(", scopeTemplate=").append(scopeTemplate);
        sb.append(", lookupOrder=").append(lookupOrder);
        sb.append(", resolvedProperties=").append(resolvedProperties);
        sb.append(", clientResolution=").append(clientResolution);
        sb.append(", resolutions=").append(resolutions);
        sb.append(", createTime=").append(createTime);
        sb.append(", lastUpdateTime=").append(lastUpdateTime);
        sb.append(", updateCount=").append(updateCount);
        sb.append(", expired=").append(expired);
        sb.append(", processingTimes=").append(processingTimes);
        sb.append(", reason=").append(reason);
        sb.append(", clientContext=").append(clientContext);
        sb.append("]");

        return sb.toString();
    }
}
