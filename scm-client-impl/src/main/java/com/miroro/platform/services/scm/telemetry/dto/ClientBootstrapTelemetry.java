package com.miroro.platform.services.scm.telemetry.dto;

import java.io.Serializable;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The telemetry POJO for accepting the sent bootstrap data.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientBootstrapTelemetry implements Serializable {

	/**
	 * Fixed so previously serialized instances still deserialize; change it only when the field
	 * layout changes incompatibly.
	 */
	private static final long serialVersionUID = -7958507386629385341L;

	/** The client Context. */
	private Map<String, String> clientContext;

	/** The storeTelemetry. */
	private Map<String, Map<String, Object>> storeTelemetry;

	/**
	 * @return the storeTelemetry
	 */
	public Map<String, Map<String, Object>> getStoreTelemetry() {
		return storeTelemetry;
	}

	/**
	 * @param pStoreTelemetry the storeTelemetry to set
	 */
	public void setStoreTelemetry(final Map<String, Map<String, Object>> pStoreTelemetry) {
		// Keeps the caller's map itself, not a copy, so later changes to that map show up here;
		// null is accepted.
		this.storeTelemetry = pStoreTelemetry;
	}

	/**
	 * @return the clientContext
	 */
	public Map<String, String> getClientContext() {
		return clientContext;
	}

	/**
	 * @param pClientContext the clientContext to set
	 */
	public void setClientContext(final Map<String, String> pClientContext) {
		// Same as the store map: the reference is kept and null is allowed.
		this.clientContext = pClientContext;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ClientBootStrapTelemetry [");
		sb.append("storeTelemetry=").append(storeTelemetry);
		sb.append(", clientContext=").append(clientContext);
		sb.append("]");

		return sb.toString();
	}
}
