package com.miroro.platform.logmonimpl.context.spring;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Controller;
import org.springframework.web.context.ServletContextAware;

/**
 * 
 * Bridge component for DI containers which have only indirect access to the
 * {@link ServletContext}. For Spring MVC, it statically stores the reference to
 * the servlet context and triggers initialization
 * 
 *
 */
@Controller
public class ServletContextReaderComponent implements ServletContextAware {
	@Override
	public void setServletContext(ServletContext servletContext) {
		// The context is stored before initialization is triggered, so initialization runs with
		// the servlet context already available.
		GlobalLogMonContext.setServletContext(servletContext);
		GlobalLogMonContext.INSTANCE.triggerInitialization(true);
	}
}
