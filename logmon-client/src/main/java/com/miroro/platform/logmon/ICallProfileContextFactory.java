package com.miroro.platform.logmon;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * CallProfileContext.Factory holds the instance obtained from LogMonStaticFactory, so most callers
 * reach this interface through that constant.
 */
public interface ICallProfileContextFactory {
	/**
	 * Given an opaque ID, return the CallProfileInitial interface that can be
	 * further used to trigger a call profile of the current session
	 *
	 * @param opaqueID
	 */
	public CallProfileInitialCtx deserializeFromCorrelationID(String opaqueID);

	/**
	 * Look up a call profile context by name.
	 *
	 * @param name
	 */
	public CallProfileContext lookupContext(String name);

	/**
	 * Lookup nested contexts that correspond to all nested calls of the given
	 * context. This is useful in finding all child calls corresponding to a
	 * parent call.
	 *
	 * @param context
	 */
	public Collection<CallProfileContext> listNestedContexts(
			CallProfileContext context);

	/**
	 * Given a call/nested call representation, this returns a stringified
	 * representation that can be deserialized in any other part of the trust
	 * boundary.
	 *
	 * @param context
	 */
	public String serializeAsCorrelationID(CallProfileContext context);

	/**
	 * This variant takes no root call type. The overload below lets the caller name one.
	 */
	public CallProfileInitialCtx createInitialContext();

	/**
	 * Provide a root callType
	 *
	 * @param rootCallType
	 */
	public CallProfileInitialCtx createInitialContext(String rootCallType);

	/**
	 * Set the nested context for further diagnostic exception logging by low
	 * level API
	 */
	public void setThreadLocalContext(CallProfileContext ctx);

	/**
	 * Called to remove the instance of the thread local instance however
	 * Clears the CallGraph
	 */
	public void clearThreadLocalContextOnWorkerThread();

	/**
	 * Used by low level API to extract the contxt and do exception reporting
	 * into the current context.
	 */
	public CallProfileContext getThreadLocalContext();

	/**
	 * Clears the call graph associated with the context so that all call
	 * contexts associated with simply be garbage collected. This needs to be
	 * used with care and only if the developers are sure that the call graph is
	 * not going to be required.
	 * 
	 * @param ctx
	 */
	public void clearCallGraph(CallProfileContext ctx);

	/**
	 * Detaches all sub-contexts, making it unmodifiable and un-queriable but
	 * still retrieveable from the thread-local.
	 * 
	 * @param ctx
	 */
	public void clearSubCalls(CallProfileContext ctx);

	/**
	 * Associates the profile initial context with a session ID. This will
	 * enabled logger contexts to search up the session call context tree from
	 * any session call and find the necessary context in order to emit
	 * diagnostic information to the correct logger in those cases where call
	 * backs or call forwards make threading and tracking difficult.
	 *
	 * @param parent
	 * @param sessionID
	 */
	public void associateWithSessionId(CallProfileInitialCtx parent,
			String sessionID);

	/**
	 * Wrap a callable with a new call profile context.
	 *
	 * @param callable
	 * @param sessionId
	 * @param callId
	 * @param nvps
	 */
	public <T> Callable<T> wrapCallable(Callable<T> callable, String sessionId,
			String callId, Object... nvps);
}
