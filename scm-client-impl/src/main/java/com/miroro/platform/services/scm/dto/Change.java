/*
 * Serializable, XML-bindable record of a configuration or provider change. It carries what changed
 * (config type, service, scope, config name, version), where the change was processed and
 * targeted, an optional provider id and key, the action to take, and a timestamp. The only setters
 * are for processed server IP and cloud name. The no-argument constructor keeps the field defaults
 * and stamps the current time, while the full constructors take every value. equals and hashCode
 * compare every field except processedCloudName. toString returns only the timestamp, and
 * printString gives the full multi-line dump.
 */
package com.miroro.platform.services.scm.dto;

import com.miroro.platform.services.scm.enums.ChangeAction;
import com.miroro.platform.services.scm.enums.ChangeType;
import com.miroro.platform.services.scm.enums.ConfigType;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Represents a configuration or provider change.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class Change implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These defaults apply only on the no-argument path. The full constructors overwrite them,
     * including with null.
     */
    private ConfigType configType = ConfigType.PROPERTIES;

    private ChangeType changeType = ChangeType.EXTERNAL;

    private String serviceName;

    private String configName;

    private String scope;

    private Long version;

    private boolean changeInVersion;

    private String processedServerIP;

    private String processedCloudName;

    private String targetServerIP;

    private ChangeAction action = ChangeAction.INVALIDATE_CONFIG;

    private long timestamp;

    private String providerId;

    private String providerKey;

    /**
     * Default constructor for marshalling/unmarshalling.
     * 
     */
    public Change() {
        // Stamps the creation time. Because binding uses field access, unmarshalling can then
        // replace it with the transmitted value.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * @param configType
     * @param changeType
     * @param serviceName
     * @param scope
     * @param configName
     * @param version
     * @param changeInVersion
     * @param processedServerIP
     * @param processedCloudName
     * @param targetServerIP
     * @param action
     * @param timestamp
     */
    public Change(ConfigType configType, ChangeType changeType, String serviceName, String scope,
            String configName, Long version, boolean changeInVersion, String processedServerIP,
            String processedCloudName, String targetServerIP, ChangeAction action, long timestamp) {
        // Delegates with a null provider id and key, for changes that name no provider.
        this(configType, changeType, serviceName, scope, configName, version, changeInVersion,
                processedServerIP, processedCloudName, targetServerIP, null, null, action,
                timestamp);
    }

    public Change(ConfigType configType, ChangeType changeType, String serviceName, String scope,
            String configName, Long version, boolean changeInVersion, String processedServerIP,
            String processedCloudName, String targetServerIP, String providerId,
            String providerKey, ChangeAction action, long timestamp) {
        this.configType = configType;
        this.changeType = changeType;
        this.serviceName = serviceName;
        this.scope = scope;
        this.configName = configName;
        this.version = version;
        this.changeInVersion = changeInVersion;
        this.processedServerIP = processedServerIP;
        this.processedCloudName = processedCloudName;
        this.targetServerIP = targetServerIP;
        this.providerId = providerId;
        this.providerKey = providerKey;
        this.action = action;
        this.timestamp = timestamp;
    }

    public ConfigType getConfigType() {
        return configType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getConfigName() {
        return configName;
    }

    public String getScope() {
        return scope;
    }

    public Long getVersion() {
        return version;
    }

    public boolean isChangeInVersion() {
        return changeInVersion;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getProcessedServerIP() {
        return processedServerIP;
    }

    public void setProcessedServerIP(String processedServerIP) {
        this.processedServerIP = processedServerIP;
    }

    public String getProcessedCloudName() {
        return processedCloudName;
    }

    public void setProcessedCloudName(String processedCloudName) {
        this.processedCloudName = processedCloudName;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getTargetServerIP() {
        return targetServerIP;
    }

    public ChangeAction getAction() {
        return action;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getProviderKey() {
        return providerKey;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each null field contributes 0, and each step multiplies the running result by 31 before
        // adding the next field. Field order therefore matters to the hash value.
        result = prime * result + ((configType == null) ? 0 : configType.hashCode());
        result = prime * result + ((changeType == null) ? 0 : changeType.hashCode());
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        result = prime * result + ((configName == null) ? 0 : configName.hashCode());
        result = prime * result + ((version == null) ? 0 : version.hashCode());
        result = prime * result + (changeInVersion ? 1 : 0);
        // processedCloudName is left out here and in equals, so two changes that differ only in
        // cloud name are equal and hash alike.
        result = prime * result + ((processedServerIP == null) ? 0 : processedServerIP.hashCode());
        result = prime * result + ((targetServerIP == null) ? 0 : targetServerIP.hashCode());
        result = prime * result + ((providerId == null) ? 0 : providerId.hashCode());
        result = prime * result + ((providerKey == null) ? 0 : providerKey.hashCode());
        result = prime * result + ((action == null) ? 0 : action.hashCode());
        // The cast keeps only the low 32 bits of the millisecond timestamp. Equal timestamps still
        // hash equally, which keeps hashCode consistent with equals.
        result = prime * result + (int) timestamp;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom accepts subclasses of the receiver's class, but Change is final, so
        // only another Change passes.
        if (obj == null || !(getClass().isAssignableFrom(obj.getClass()))) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        Change other = (Change) obj;
        return new EqualsBuilder().append(configType, other.configType)
                .append(changeType, other.changeType).append(serviceName, other.serviceName)
                .append(scope, other.scope).append(configName, other.configName)
                .append(version, other.version).append(changeInVersion, other.changeInVersion)
                .append(processedServerIP, other.processedServerIP)
                .append(targetServerIP, other.targetServerIP).append(providerId, other.providerId)
                .append(providerKey, other.providerKey).append(action, other.action)
                .append(timestamp, other.timestamp).isEquals();
    }

    /**
     * Lists every field over several tab-indented lines, labelling processedCloudName as
     * processedDataCenter. It appends the timestamp both as raw millis and as a Date rendered in
     * the default time zone.
     */
    public String printString() {
        StringBuilder sb = new StringBuilder("Change[");
        sb.append("\n\taction : ").append(action).append(", configType : ").append(configType)
                .append(", changeType : ").append(changeType).append(",\n\tservice : ")
                .append(serviceName).append(", scope : ").append(scope).append(", configName : ")
                .append(configName).append(", version : ").append(version)
                .append(", changeInVersion : ").append(changeInVersion)
                .append(",\n\tprocessedDataCenter : ").append(processedCloudName)
                .append(", processedServerIP : ").append(processedServerIP)
                .append(", targetServerIP : ").append(targetServerIP).append(",\n\tproviderId : ")
                .append(providerId).append(", providerKey : ").append(providerKey)
                .append(",\n\ttimestamp : ").append(timestamp).append(" (").append(new Date(timestamp))
                .append(")").append("]");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Returns only the timestamp as a bare number, so logs that rely on toString show no other
        // fields.
        return String.valueOf(timestamp);
    }

}
