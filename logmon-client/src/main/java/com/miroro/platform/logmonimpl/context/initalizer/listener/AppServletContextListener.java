/*
 * Ties the logging client to a web application's lifecycle. On start it hands the servlet context
 * to the global context, initializes the client and may register the debug servlet; on stop it
 * runs the client shutdown.
 */
package com.miroro.platform.logmonimpl.context.initalizer.listener;

import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;
import com.miroro.platform.logmonimpl.context.InternalLogger;
import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

public class AppServletContextListener implements ServletContextListener {

    public AppServletContextListener() {
        super();
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        ServletContext ctx = servletContextEvent.getServletContext();
        GlobalLogMonContext.setServletContext(ctx);
        LogMonStaticFactory.initialize();

        setupDebugServlet(servletContextEvent.getServletContext());

    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        // finalized() is guarded, so when the shutdown hook runs it again later, nothing more
        // happens.
        LogMonStaticFactory.finalized();
    }

    /**
     * Also called by LogMonDynamicServlet.toggleDebugServlet after the flag changes. It stores the
     * context for that later call even while debugging is off. Registration needs Servlet 3 or
     * later and is skipped when a servlet with that name already exists, so repeated calls
     * register it at most once.
     */
    public static void setupDebugServlet(ServletContext ctx) {
        if(ctx != null) {
            LogMonDynamicServlet.setCtx(ctx);
            if(GlobalLogMonContext.INSTANCE.isDebugServletOn() && ctx.getMajorVersion() >= 3){
                try{
                    ServletRegistration debugServlet = ctx.getServletRegistration("LogmonServlet");
                    if(debugServlet == null){
                        ServletRegistration.Dynamic registration = ctx
                                .addServlet("LogmonServlet", LogMonDynamicServlet.class);
                        registration.setAsyncSupported(true);
                        registration.addMapping("/admin/logmon");
                    }
                } catch (Throwable x) {
                    // Containers that refuse to add servlets at this point land here; the failure
                    // is only logged, and startup goes on.
                    InternalLogger.error(InternalLogger.POST_INIT_ERROR, "Could not inject servlet.....because container you are using..this is ok.", x);
                }
            }
        }
    }
}
