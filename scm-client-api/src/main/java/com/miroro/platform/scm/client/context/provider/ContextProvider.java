package com.miroro.platform.scm.client.context.provider;

import javax.servlet.http.HttpServletRequest;

/**
 * Provider for  a context
 */
public interface ContextProvider {

	/**
	 * Process the  request to populate the Context
	 *	@param request
	 *	@param context
	 *
	 */
    public void process(HttpServletRequest request, ProviderContext context);

}
