/*
 * Supplies the process-wide call-profile context factory and runs the logging client's start and
 * shutdown. Loading the class creates the context factory, triggers global initialization, starts
 * both timer schedulers and registers a shutdown hook that calls finalized(). finalized() stops
 * the schedulers and the message transport, and does so only once. The instance methods create,
 * look up, serialize and end call contexts, with CallCtxImpl keeping a current context per thread.
 * Clearing walks the context tree, ending children before their parent and then ending the
 * ancestors up to, but not including, the root. wrapCallable captures the submitting thread's
 * context so that a worker thread continues the same call graph.
 */
package com.miroro.platform.logmonimpl.context;

import com.miroro.platform.logging.impl.timer.MinuteTimerScheduler;
import com.miroro.platform.logging.impl.timer.TimerScheduler;
import com.miroro.platform.logmon.CallProfileContext;
import com.miroro.platform.logmon.CallProfileInitialCtx;
import com.miroro.platform.logmon.ICallProfileContextFactory;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.logmon.LoggerFactory;
import com.miroro.platform.logmonimpl.transport.LogMessageTransport;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

final public class LogMonStaticFactory implements ICallProfileContextFactory {

	/**
	 * Singleton returned by getCallProfileContextFactory; it holds no state of its own, because
	 * all context state lives in CallCtxImpl.
	 */
	private final static LogMonStaticFactory CallProfileContextFactory = new LogMonStaticFactory();
	private final static ILogMonContextFactory LogMonContextFactory;
    /**
     * Makes the shutdown steps in finalized() run at most once, even when both the servlet
     * listener and the shutdown hook call it.
     */
    private static AtomicBoolean finalizeCalled = new AtomicBoolean(false);
    
	static {
	    LogMonContextFactory = new DefaultLogMonContextFactory();
	    // Initialization is triggered while the class loads, so any first use of this class has
	    // already initialized the global context; initialize() repeats it only if the context is
	    // still not marked initialized.
	    GlobalLogMonContext.INSTANCE.triggerInitialization(true);
	    // A failure to start a scheduler is logged and swallowed so that class loading still
	    // succeeds; if the first start throws, the minute scheduler is not started at all.
	    try {
	        TimerScheduler.INSTANCE.start();
	        MinuteTimerScheduler.INSTANCE.start();
	    } catch (Throwable x) {
	        InternalLogger.error(InternalLogger.INIT_TRACE, "Exception when starting timer scheduler", x);
	        x.printStackTrace();
	    }
	    
	    // On JVM exit the hook calls finalized(); the compareAndSet there makes this call and any
	    // explicit call harmless to each other.
	    Runtime.getRuntime().addShutdownHook(new Thread() { 
	        public void run() {
	              finalized();
	        }
	    });
	}

	public static void initialize() {
		if(!GlobalLogMonContext.INSTANCE.isInitialized()){
			GlobalLogMonContext.INSTANCE.triggerInitialization(true);
		}
	}

	public static void finalized() {
	    // The shutdown message is logged on every call, before the once-only check.
	    InternalLogger.info(InternalLogger.SHUTDOWN, "Logging client is shutting down.");
		if(!finalizeCalled.compareAndSet(false, true)){
			return;
		}

		// Each shutdown step has its own try block, so a failure in one does not skip the others;
		// the finally block clears thread-locals on the calling thread only.
		try {
			TimerScheduler.INSTANCE.stop();
		} catch (Throwable x) {
		    InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "Exception when shutting down system-wide syhchronized timer scheduler", x);
			x.printStackTrace();
		}

		try {
			MinuteTimerScheduler.INSTANCE.stop();
		} catch (Throwable x) {
		    InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "Exception when shutting down minute timer scheduler", x);
			x.printStackTrace();
		}

		try {
			LogMessageTransport t = getLogMonContextFactory().getMessageTransport();
			if (t != null) {
				t.shutdown();
			}
		} catch (Throwable x) {
		    InternalLogger.error(InternalLogger.SHUTDOWN_ERROR, "Exception when shutting down transports", x);
			x.printStackTrace();
		} finally {
		    CallCtxImpl.cleanupThreadLocal();
		    InternalLogger.cleanupThreadLocal();
		}
	}

	public static ILogMonContextFactory getLogMonContextFactory() {
	    return LogMonContextFactory;
	}
	
	public static ICallProfileContextFactory getCallProfileContextFactory() {
		return CallProfileContextFactory;
	}

	@Override
	public CallProfileInitialCtx deserializeFromCorrelationID(String WM_QOS_CORRELATION_ID_header) {
	    // Parses the header into a correlation ID and creates a context that refers to it; when
	    // that context is a root, the call graph this thread still holds is ended first so the new
	    // request does not inherit stale calls.
	    CorrelationID cid = new CorrelationID(WM_QOS_CORRELATION_ID_header);
	    CallProfileInitialCtx ctx = CallCtxImpl.createReferred(cid);
	    if(((ICallCtx) ctx).isRoot()){
            clearCurrentStack();
        }
	    return ctx;
	}
	
	/**
	 * Returns null for null input; otherwise finds an existing context by its parsed correlation
	 * ID.
	 */
	public CallProfileContext lookupContext(String serializedCtx) {
        if(serializedCtx == null){
            return null;
        }
        CorrelationID cid = new CorrelationID(serializedCtx);
        return CallCtxImpl.locateByCorrelationId(cid);
	}

	public Collection<CallProfileContext> listNestedContexts(CallProfileContext ctx) {
	    if(ctx == null)
	        return Collections.emptyList();
		// The double cast through the raw Collection type retypes the children as
		// CallProfileContext without building a new collection.
		return (Collection<CallProfileContext>)(Collection)(((ICallCtx) ctx).listChildren());
	}

	public String serializeAsCorrelationID(CallProfileContext ctx) {
	    if(ctx == null)
            throw new IllegalArgumentException("Null CallProfileContext provided");
		// The context must be a CallCtxImpl; any other implementation fails with
		// ClassCastException.
		return ((CallCtxImpl)ctx).getCorrelationId().toString();
	}
	
	public CallProfileInitialCtx createInitialContext() {
		return createInitialContext(null);
    }
	
	public CallProfileInitialCtx createInitialContext(String sessionID){
        // Ends any calls left on this thread before a new top-level context takes their place.
        clearCurrentStack();
        CallCtxImpl toplevel = CallCtxImpl.createTopLevel();
        if(sessionID != null){
            toplevel.getCorrelationId().setSessionID(sessionID);
        }
        return toplevel;
    }
	
	private void clearCurrentStack() {
	    clearCallGraph(CallCtxImpl.getCurrentContext());
    }

	public void setThreadLocalContext(CallProfileContext ctx) {
        CallCtxImpl.setCurrentContext(ctx, true);
	}

	/**
	 * For pooled worker threads: ends every descendant and then the current context itself with an
	 * unknown outcome, then unsets the thread's context so the next task starts empty.
	 */
	public void clearThreadLocalContextOnWorkerThread() {
		CallCtxImpl current = CallCtxImpl.getCurrentContext();
		if(current != null){
			clearSubCalls(current);
			current.callEndedUnknown();
		}
        CallCtxImpl.setCurrentContext(null, true);
	}
	
	public CallProfileContext getThreadLocalContext() {
		return CallCtxImpl.getCurrentContext();
	}

	/**
	 * The order matters: descendants end first, then ctx itself, then its ancestors, so each
	 * context ends after the calls nested in it.
	 */
	public void clearCallGraph(CallProfileContext ctx) {
	    if(ctx != null){
	        clearSubCalls(ctx);
            ((CallCtxImpl)ctx).callEndedUnknown();
            clearAllParentContexts(ctx);
	    }
	}
	
	public void clearSubCalls(CallProfileContext ctx) {
	    if(ctx != null){
	        clearAllDescendingContexts(ctx, null);
	    }
	}
	
	/**
	 * Depth-first: each child's subtree ends before the child itself. The exclude argument skips
	 * one child and its whole subtree; clearAllParentContexts passes the context it came from,
	 * which is already ended.
	 */
	private void clearAllDescendingContexts(CallProfileContext ctx, CallProfileContext exclude){
        for(CallProfileContext c : (((ICallCtx) ctx).listChildren())){
            if(exclude == c)
                continue;
            clearAllDescendingContexts(c, exclude);
            ((CallCtxImpl) c).callEndedUnknown();
        }
	}
	
	/**
	 * Example: for root R > A > B, clearing B ends B's children and then B. It then ends A's other
	 * children, ends A with callEnded, and ends R's children other than A. R itself is never
	 * ended, because it is the root.
	 */
	private void clearAllParentContexts(CallProfileContext ctx){
        CallProfileContext parent = ((ICallCtx) ctx).getParent();
        if(parent != null){
            clearAllDescendingContexts(parent, ctx);
            if(!((ICallCtx) parent).isRoot()){
                parent.callEnded();
                clearAllParentContexts(parent);
            }
        }
	}

	public void associateWithSessionId(CallProfileInitialCtx ctx, String sid) {
	    if(ctx == null)
            throw new IllegalArgumentException("Null CallProfileContext provided");
	    ((CallCtxImpl)ctx).getCorrelationId().setSessionID(sid);
	}

	public <T> Callable<T> wrapCallable(final Callable<T> callable, final String callLayer, final String callGroup, Object... logvars) {
	    if(callable == null)
	        throw new NullPointerException("Null Callable provided");
	    
		// Captured on the thread that wraps the callable, not on the thread that later runs it.
		final CallCtxImpl current = CallCtxImpl.getCurrentContext();
				
		return new Callable<T>() {

			@Override
			public T call() throws Exception {
				CallProfileInitialCtx parent = current;
				
				// Ends whatever the worker thread still holds from an earlier task before the
				// captured context is attached.
				clearCallGraph(CallCtxImpl.getCurrentContext());
				
				// With no captured context, a fresh initial context is created so the call still
				// has a parent.
				if(parent == null){
					parent = CallProfileContext.Factory.createInitialContext();
				}
				
				CallProfileContext layerCtx = null;
				// With a layer name, a child call is started under the parent and ended in the
				// finally block. Without one, the captured context is only made current, and
				// nothing is ended afterwards.
				if(callLayer != null){
				    layerCtx = parent.callStarted(callLayer, callGroup, CallCtxImpl.toLogVars(logvars));
				} else if(current != null){
					CallCtxImpl.setCurrentContext(current, true);
				}
				
				try {
					return callable.call();
				} catch (Exception x) {
					// The exception is logged against the context that is current when it escapes,
					// then rethrown unchanged.
					CallCtxImpl ctx = CallCtxImpl.getCurrentContext();
					if(ctx != null){
					    ctx.logException(x);
					}
					throw x;
				} finally {
					if(layerCtx != null){
						layerCtx.callEnded();
					}
				}
			}
			
		};
	}

	/**
	 * Manual run: sets the global identity fields, initializes, waits two seconds, logs one error
	 * and exits, which fires the shutdown hook.
	 */
	public static void main(String[] argv) throws Throwable {
		
		GlobalLogMonContext ctx = GlobalLogMonContext.INSTANCE;
		ctx.setAppId( "test");
		ctx.setAppVersion("1.2.3");
		ctx.setDataCenter("sdc");
		ctx.setEnvironment("dev");
		ctx.setHostName(InetAddress.getLocalHost().getHostName());
		ctx.setTenant("wm");

		LogMonStaticFactory.initialize();
		
		Logger logger = new LoggerFactory().getLogger();
	    Thread.sleep(2000);
		logger.error("Try to log an error");
		System.exit(0);
	}

}
