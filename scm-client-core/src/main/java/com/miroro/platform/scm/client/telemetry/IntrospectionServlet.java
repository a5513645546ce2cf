package com.miroro.platform.scm.client.telemetry;

import com.google.gson.Gson;
import com.miroro.platform.scm.client.ConfigurationManagerFactory;
import com.miroro.platform.scm.client.ContextDiscovery;
import com.miroro.platform.scm.client.impl.CacheKey;
import com.miroro.platform.scm.client.impl.ConfigurationImpl;
import com.miroro.platform.scm.client.impl.ConfigurationManager;
import com.miroro.platform.services.scm.enums.Header;
import com.miroro.platform.services.scm.telemetry.dto.ConfigurationResolution;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ccmconfigs/*")
public class IntrospectionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Fetched once at class initialization and shared by every servlet instance. The null check in
	 * doGet covers the case where this returned null.
	 */
	private static ConfigurationManager configMgr = ConfigurationManagerFactory.getConfigurationManager();

	public IntrospectionServlet() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String requestUri = request.getRequestURI();
		String configName = getConfigName(requestUri);
		if (configMgr == null) {
			response.setStatus(500);
			response.getWriter().write("ConfigurationManager is not initialized yet.");
		} else {
			if (!configMgr.getClientConfig().isIntrospectionEnabled()) {
				response.setStatus(403);
				response.getWriter().write(
						"Introspection is disabled. Enable introspection by overriding scm.introspection.enabled to true on scm configuration in your namespace");
			} else {
				List<ConfigurationResolution> configResolutions = new ArrayList<>();
				// A null name comes from /ccmconfigs or /ccmconfigs/, because split drops trailing
				// empty parts. An empty name comes from a URI such as /ccmconfigs//x.
				boolean addAll = (configName == null || configName.equals(""));
				ContextDiscovery contextDiscovery = configMgr.getContextDiscovery();
				Map<CacheKey, ConfigurationImpl> cache = configMgr.getConfigCacheAsMap();
				for (Map.Entry<CacheKey, ConfigurationImpl> entry : cache.entrySet()) {
					ConfigurationImpl config = entry.getValue();
					if (addAll) {
						configResolutions.add(ConfigurationResolutionBuilder.build(config, contextDiscovery));
					} else {
						// Names are compared exactly. A name that matches nothing gives an empty
						// JSON array with the default status.
						if (config.getName().equals(configName)) {
							configResolutions.add(ConfigurationResolutionBuilder.build(config, contextDiscovery));
						}
					}
				}

				// add runtime configuration if all the configurations are to be returned
				// or only scm-runtime is requested
				if (addAll || "scm-runtime".equals(configName)) {
					configResolutions.add(configMgr.getClientConfig().getRuntimeConfig());
				}
				// Sets both headers from the Header enum, then serializes the list with a new Gson
				// for each request.
				response.addHeader(Header.CONTENT_TYPE_JSON.getKey(), Header.CONTENT_TYPE_JSON.getDefaultValue());
				response.addHeader(Header.ACCEPT_JSON.getKey(), Header.ACCEPT_JSON.getDefaultValue());
				Gson gson = new Gson();
				response.getWriter().write(gson.toJson(configResolutions));
			}
		}
	}

	/**
	 * Returns the segment just after the first ccmconfigs. For example, /app/ccmconfigs/db splits
	 * into the parts empty, app, ccmconfigs and db; the index is 2, and 4 <= 4, so the result is
	 * db. If ccmconfigs is absent, the index is -1, so the first segment is returned, which is
	 * empty when the URI starts with a slash.
	 */
	private String getConfigName(String requestUri) {
		String configName = null;
		// URI is in the form of /ccmconfigs/<configName>
		List<String> pathElements = Arrays.asList(requestUri.split("/"));
		int ccmConfigsIdx = pathElements.indexOf("ccmconfigs");
		if (ccmConfigsIdx + 2 <= pathElements.size()) {
			// the config name is the path element right after ccmconfigs
			configName = pathElements.get(ccmConfigsIdx + 1);
		}
		return configName;
	}
}
