/*
 * Carries the properties of one configuration as a serializable JAXB value whose equality and hash
 * depend on those properties alone.
 */
package com.miroro.platform.services.scm.dto;

import java.io.Serializable;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The properties of one configuration.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Config implements Serializable {

    private static final long serialVersionUID = 1L;

    private Properties properties = new Properties();

    /**
     * @return the properties, never null
     */
    public Properties getProperties() {
        // setProperties(null) can leave the field null; recreating an empty set here means
        // hashCode, equals and callers never get null.
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public int hashCode() {
        return getProperties().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // isAssignableFrom accepts this class or a subclass, so a plain Config can equal a
        // subclass instance while the reverse call returns false.
        if (obj == null || !(getClass().isAssignableFrom(obj.getClass()))) {
            return false;
        }
        return getProperties().equals(((Config) obj).getProperties());
    }
}
