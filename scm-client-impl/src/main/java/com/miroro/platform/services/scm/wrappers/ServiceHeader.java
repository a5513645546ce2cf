package com.miroro.platform.services.scm.wrappers;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Header of a service request or response. The client reads none of its members.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceHeader implements Serializable {

    private static final long serialVersionUID = 1L;
}
