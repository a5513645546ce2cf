package com.miroro.platform.services.soari.e2e.resource;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Controller;
import org.springframework.web.context.ServletContextAware;

@Controller
public class LogmonInitializer implements ServletContextAware {

	/**
	 * Spring calls this with the servlet context because the bean implements ServletContextAware.
	 * The context is stored before initialization is triggered.
	 */
	public void setServletContext(ServletContext servletContext) {
		GlobalLogMonContext.setServletContext(servletContext);
		//we trigger the initialization of the system, as a part of servlet's context initialization.
		//If you want to delay the initialization(that is, start collecting logs and sending heartbeats after the 1st
		//request was processed, then put GlobalLogMonContext.INSTANCE.triggerInitialization(true) into internal logic
		//of any REST controller's method.
		GlobalLogMonContext.INSTANCE.triggerInitialization(true);
		
	}

}
