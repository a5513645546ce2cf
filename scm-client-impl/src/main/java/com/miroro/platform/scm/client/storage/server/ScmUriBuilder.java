/*
 * Builds request URLs for the configuration server by filling REST path templates with
 * MessageFormat and appending them to a fixed base URI. A null scope and the root scope "/" are
 * both sent as an empty scope, so the path runs straight from scopes to configs. Query flags are
 * appended as literal text, and service names and scopes are inserted exactly as given.
 */
package com.miroro.platform.scm.client.storage.server;

import com.miroro.platform.services.scm.enums.ChangeGroup;
import com.miroro.platform.services.scm.logging.Logger;
import com.miroro.platform.services.scm.logging.LoggerFactory;

import java.text.MessageFormat;
import java.util.List;

public class ScmUriBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(ScmUriBuilder.class);

	private static final String SCOPES_URI = "/services/{0}/scopes";

	private static final String CONFIG_NAMES_URI = "/services/{0}/scopes{1}/configs?inherit=false&type=properties";

	private static final String CONFIG_URI = "/services/{0}/scopes{1}/configs/{2}";

	private static final String TYPED_CONFIG_URI = "/services/{0}/scopes{1}/tconfigs/{2}";

	private static final String GET_CHANGES_URI = "/changes";

	private static final String TELEMETRY_URI = "/telemetry";

	/**
	 * Prefix for every URL built here; a null value is only logged and then stored as given.
	 */
	private String baseUri = null;

	public ScmUriBuilder(String baseUri){
		if (baseUri == null){
			LOG.warn("Base URI should not be null");
		}
		this.baseUri = baseUri;
	}

	public String getConfigurationUri(String serviceName, String scopeName, String configName, boolean ignoreRoot){
		// /services/{service}/scopes/{scope}/configs/{configname}

		StringBuilder uri = new StringBuilder(baseUri);
		String scope = scopeName == null ? "" : scopeName;

		// this is for client root scope. this is wrong and funny. need to revisit later.
		scope = scope.equals("/") ? "" : scope;

		// Example: service order, scope /pay and config db give base +
		// /services/order/scopes/pay/configs/db, while scope / gives base +
		// /services/order/scopes/configs/db.
		String path = MessageFormat.format(CONFIG_URI, serviceName, scope, configName);

		uri.append(path);

		// This is the only query flag, so it opens the query string with ?.
		if (ignoreRoot){
			uri.append("?").append("ignoreRoot").append("=").append("true");
		}

		return uri.toString();

	}

	public String getTypedConfigurationUri(String serviceName, String scope, Class<?> configurationClass){
		// Uses the binary class name, so a nested class appears with a $ separator.
		return getTypedConfigurationUri(serviceName, scope, configurationClass.getName());
	}

	public String getTypedConfigurationUri(String serviceName, String scopeName, String className){
		StringBuilder uri = new StringBuilder(baseUri);
		String scope = scopeName == null ? "" : scopeName;

		// this is for client root scope. this is wrong and funny. need to revisit later.
		scope = scope.equals("/") ? "" : scope;

		String path = MessageFormat.format(TYPED_CONFIG_URI, serviceName, scope, className);

		uri.append(path);
		// Typed lookups always send inherit=true, whereas the config-name listing sends
		// inherit=false.
		uri.append("?").append("inherit").append("=").append("true");
		return uri.toString();
	}

	public String getChangesUri(List<String> services, boolean includeAdminChanges){

		StringBuilder uri = new StringBuilder(baseUri);
		// The ? is always added, because fixed parameters follow even when there are no services,
		// and each service becomes its own repeated service= parameter. Example with services a
		// and b and admin changes off:
		// /changes?service=a&service=b&allowNoContent=true&includeAdminChanges=false&committed=false&changeGroup=SCM_CLIENT.
		uri.append(GET_CHANGES_URI).append("?");
		if (services != null && !services.isEmpty()){
			for (String service : services){
				uri.append("service").append("=").append(service).append("&");
			}
		}
		uri.append("allowNoContent").append("=").append("true").append("&");
		uri.append("includeAdminChanges").append("=").append(includeAdminChanges).append("&");
		uri.append("committed").append("=").append("false").append("&");
		uri.append("changeGroup").append("=").append(ChangeGroup.SCM_CLIENT.name());
		return uri.toString();
	}

	public String getScopesUri(String serviceName){
		StringBuilder uri = new StringBuilder(baseUri);
		uri.append(SCOPES_URI);
		// Here the base URI is appended before formatting, so it is read as part of the
		// MessageFormat pattern, and any quotes or braces in it are interpreted.
		return MessageFormat.format(uri.toString(), serviceName);
	}

	public String getConfigNamesUri(String serviceName, String scopeName){
		StringBuilder uri = new StringBuilder(baseUri);
		uri.append(CONFIG_NAMES_URI);
		String scope = scopeName == null ? "" : scopeName;

		// this is for client root scope. this is wrong and funny. need to revisit later.
		scope = scope.equals("/") ? "" : scope;
		return MessageFormat.format(uri.toString(), serviceName, scope);
	}

	public String getTelemetryUrl(){

		// Built by plain concatenation, with no MessageFormat step.
		return this.baseUri + TELEMETRY_URI;
	}

}
