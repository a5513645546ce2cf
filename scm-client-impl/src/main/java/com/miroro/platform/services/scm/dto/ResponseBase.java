/*
 * Base response holding the server IP and cloud name that the response wrappers share. Both fields
 * are marshalled through JAXB field access, and both take part in equals and hashCode.
 */
package com.miroro.platform.services.scm.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Base class for various response wrappers.
 *
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseBase {
    private String serverIP;
    private String cloudName;

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields add 0, so with both null the hash is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((cloudName == null) ? 0 : cloudName.hashCode());
        result = prime * result + ((serverIP == null) ? 0 : serverIP.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        // Accepts this class or a subclass, so a subclass instance is compared on these two fields
        // only.
        if (obj == null || !(getClass().isAssignableFrom(obj.getClass()))) {
            return false;
        } else if (this == obj) {
            return true;
        }
        ResponseBase other = (ResponseBase) obj;
        // EqualsBuilder treats two nulls as equal, so two empty responses compare equal.
        return new EqualsBuilder().append(this.cloudName, other.cloudName)
                        .append(this.serverIP, other.serverIP).isEquals();
    }

}
