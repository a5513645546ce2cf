package com.miroro.platform.services.scm.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * The response wrapper encapsulating the returned configuration.
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetConfigurationResponse extends ResponseBase implements Serializable {

    /**
     * Changing this value breaks Java deserialization of instances serialized with the old value.
     */
    private static final long serialVersionUID = 5478237945L;

    /**
     * Name of the requested service.
     */
    private String serviceName;

    /**
     * The scope for which the config was requested.
     */
    private String scopeName;

    /**
     * The configuration.
     */
    private Config configuration = new Config();

    /**
     * Indicates whether the configuration exists at the current version and scope or not.
     */
    private boolean existsAtScope;

    /**
     * Optional content id to associate with the response.
     */
    private transient String contentId;

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param serviceName
     *            the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return the scopeName
     */
    public String getScopeName() {
        return scopeName;
    }

    /**
     * @param scopeName
     *            the scopeName to set
     */
    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }

    /**
     * @return the configuration
     */
    public Config getConfiguration() {
        return configuration;
    }

    /**
     * @param configuration
     *            the configuration to set
     */
    public void setConfiguration(Config configuration) {
        // Accepts null. hashCode and equals treat a null configuration as a value.
        this.configuration = configuration;
    }

    /**
     * contentId is transient, so Java serialization skips it and field-access JAXB does not bind
     * it. It is also left out of hashCode and equals.
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public boolean isExistsAtScope() {
        return existsAtScope;
    }

    public void setExistsAtScope(boolean existsAtScope) {
        this.existsAtScope = existsAtScope;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash and leaves out contentId, in line with equals.
        int result = super.hashCode();
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
        result = prime * result + ((scopeName == null) ? 0 : scopeName.hashCode());
        result = prime * result + ((configuration == null) ? 0 : configuration.hashCode());
        result = prime * result + Boolean.hashCode(existsAtScope);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(getClass().isAssignableFrom(obj.getClass()))) {
            return false;
        }
        // Superclass fields are compared first, so a mismatch in ResponseBase returns false before
        // any of this class's fields are checked.
        if (!super.equals(obj)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        GetConfigurationResponse other = (GetConfigurationResponse) obj;
        return new EqualsBuilder().append(serviceName, other.serviceName)
                .append(scopeName, other.scopeName).append(configuration, other.configuration)
                .append(existsAtScope, other.existsAtScope).isEquals();
    }

}
