package com.miroro.platform.logmon;

import com.miroro.platform.logmonimpl.context.LogMonStaticFactory;

/**
 * A service call profile context. A service 'call' refers to a generic service
 * interaction, which can typically be categorized into a particular call type,
 * such as 'REST', 'SQL' etc. A call happens within the context of a 'session'
 * and various sessions are hierarchically related to each other: say a web
 * session resulting in user updates some account data resulting in a REST call
 * to an external account service, which results in multiple call to a backend
 * data store. Hence it is useful to relate one CallProfile to another. This
 * interface is a 'profiler' interface to measure the performance or behavior of
 * each such call. Apart from measuring the timing of a particular call,
 * callers can also enqueue diagnostic variables along with a call profile.
 * These are typically filterable key-values that AppDynamics agent or other
 * diagnostic agent can report up and thdereby miming some of the percentile
 * call information.
 * <p>
 * Another key usage of the Call profile context is to simplify call backs and
 * events that call back/events can be associated with a corresponding session
 * etc.
 */
public interface CallProfileContext extends CallProfileInitialCtx {

	/**
	 * This is resolved once, when the interface is first initialized. Every caller then shares the
	 * factory held in this constant.
	 */
	static final ICallProfileContextFactory Factory = LogMonStaticFactory
			.getCallProfileContextFactory();

	/**
	 * Is reported by the application developer. This indicates end of a
	 * particular service call.
	 */
	public CallProfileContext callEnded();

	/**
	 * Typically used for embedded service exceptions
	 *
	 * @param e
	 */
	public void logException(Throwable e);

	/**
	 * Typically used for embedded service exceptions
	 *
	 * @param e
	 * @param generateStack
	 *            . Stacktraces can be expensive. Hence use this parameter
	 *            wisely. A true value will attempt to serialize the stack trace
	 *            into the logged message.
	 */
	public void logException(Throwable e, boolean generateStack);

	public Status getStatus();

	/**
	 * Not to be used - leave for auto-close and auto-cleanup by the provider
	 *
	 * @param error
	 */
	public CallProfileContext callFailed(String error);

	/**
	 * Callers may pass no LogVars, one, or many. An explicit null array is passed through to the
	 * implementation as it is.
	 */
	public void addLogvars(LogVar<?>... nvps);

	public void markFailed(String error);

	/**
	 * The return type is int, so a duration cannot exceed Integer.MAX_VALUE in whatever unit the
	 * implementation counts.
	 */
	public int getDuration();

	/**
	 * Detach the CallProfileContext from this thread. Once a context is
	 * detached, further profiling calls are no-op as far as the current thread
	 * is concerned. Note that detaching the context from a nested call
	 * corresponds to the same detachment done from the parent call.
	 */
	public CallProfileContext detach();

	/**
	 * Tells if a CallProfileContext is detached or not
	 *
	 * @return whether is associated with the current thread or not
	 */
	public boolean isDetached();

	/**
	 * Code can rely on ordinal() and compareTo() following declaration order, so inserting or
	 * reordering constants changes those results.
	 */
	enum Status {
		CREATED, RUNNING, SUCCESS, FAILED, UNKNOWN
	}
}
