package com.miroro.platform.logging.client.type;

import com.miroro.platform.logging.client.guid.GUID;
import com.miroro.platform.logmon.CallProfileContext;
import com.miroro.platform.logmon.CallProfileInitialCtx;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmon.Logger;
import com.miroro.platform.logmonimpl.context.CallCtxImpl;
import com.miroro.platform.logmonimpl.context.CorrelationID;
import com.miroro.platform.logmonimpl.facade.CallLoggerImpl;

import java.util.concurrent.Callable;

/**
 * The API is static; instances only carry a GUID for the thread handoff in startThread, and the
 * constructors are private.
 */
public final class TransactionLogger {
    private static final Logger            logger                        = Logger.Factory.getLogger();

    // Transaction constants
    public static final String TRANSACTION_TYPE_URL         = "URL";
    public static final String TRANSACTION_TYPE_L2_REQUEST  = "L2R";
    public static final String TRANSACTION_TYPE_L2          = "L2";
    public static final String TRANSACTION_TYPE_DAL         = "DAL";
    public static final String TRANSACTION_TYPE_DAL_TOTAL   = "DALT";
    public static final String TRANSACTION_TYPE_DAL_REQUEST = "DALR";
    public static final String TRANSACTION_TYPE_DAL_CLIENT  = "DALCL";
    public static final String TRANSACTION_TYPE_SERVICE       = "SERVICE";
    
    // Cache transaction constants
    @Deprecated
    public static final String CACHE_NAMESPACE              = "ns";
    @Deprecated
    public static final String CACHE_NAME                   = "cn";
    @Deprecated
    public static final String CACHE_KEY                    = "key";
    @Deprecated
    public static final String CACHE_OP                     = "op";
    @Deprecated
    public static final String CACHE_OP_GET                 = "Get";
    @Deprecated
    public static final String CACHE_OP_PUT                 = "Put";
    @Deprecated
    public static final String CACHE_OP_ADMIN               = "Admin";
    @Deprecated
    public static final String CACHE_QUERY_TYPE             = "type";
    @Deprecated
    public static final String CACHE_QUERY_BINARY           = "Binary";
    @Deprecated
    public static final String CACHE_QUERY_DB               = "DB";
    @Deprecated
    public static final String CACHE_QUERY_UNKNOWN          = "Unknown";

    // Constants for cache transactions stats groups
    @Deprecated
    public static final String CACHE_TX_STATS_GROUP         = "C-STAT";
    @Deprecated
    public static final String CACHE_HIT_RATIO_STATS_GROUP  = "HIT-RATIO";

    
    @Deprecated
    public static final String CACHE_GET_PREFIX             = "cget.";
    @Deprecated
    public static final String CACHE_PUT_PREFIX             = "cput.";
    @Deprecated
    public static final String CACHE_ADMIN_PREFIX           = "cadmin.";

    @Deprecated
    public static final String REMOTE_HOST_NAME             = "rhost";

    @Deprecated
    public static final String EMPTY_COLUMN                 = "";
    
    /**
     * Holds a null GUID, so startThread with it starts a thread transaction without a parent.
     */
    static final TransactionLogger DUMMY = new TransactionLogger();
    
    private GUID initialThreadGuid;
    private TransactionLogger(GUID initialThreadGuid) {
        this.initialThreadGuid = initialThreadGuid;
    }
    private TransactionLogger() {
        this(null);
    }

    /**
     * 
     * internal
     * 
     * set current sessionId
     * 
     * @param sessionId
     */
    public static void setSessionId(String sessionId) {
        // No-op when no context is open on this thread.
        CallCtxImpl ctx = CallCtxImpl.getCurrentContext();
        if (ctx != null) {
            ctx.getCorrelationId().setSessionID(sessionId);
        }
    }

    /**
     * internal
     * 
     * @return current sessionID
     */
    public static String getSessionId() {
        CallCtxImpl ctx = CallCtxImpl.getCurrentContext();
        return  ctx==null?null:ctx.getCorrelationId().getSessionID();
    }

    /**
     * get the correlation ID of current transaction, or a new one if there is none
     * 
     * @return correlation ID of current transaction
     */
    public static GUID getGUID() {
        CallCtxImpl ctx = CallCtxImpl.getCurrentContext();
        // With no context, a new CorrelationID is wrapped that belongs to no open transaction.
        return new GUID(ctx == null ? new CorrelationID() : ctx.getCorrelationId());
    }

    /**
     * Set GUID of an anchor (root) transaction of the current message.
     * 
     * @param guid
     */
    public static void setRootGUID(GUID guid) {
        // If no context matches the GUID, the thread keeps its current context.
        CallProfileContext ctx=CallCtxImpl.locateByCorrelationId(GUID.toCorrelationID(guid));
        if (ctx!=null)
        {
            CallProfileContext.Factory.setThreadLocalContext(ctx);
        }    
    }

    /**
     * Clear GUID of an anchor (root) transaction of the current message.
     * 
     * @param guid
     */
    public static void clearRootGUID(GUID guid) {
        CallProfileContext.Factory.clearThreadLocalContextOnWorkerThread();
    }

    /**
     * This returns a wrapped Callable instance.
     * 
     * @param <T>
     * @param callable
     * @param transactionType
     * @param group
     * @param logvars
     * @return newly wrapped Callable instance
     */
    public static <T> Callable<T> wrapCallable(Callable<T> callable, String transactionType, String group, Object... logvars) {
       // The logvars are passed on unconverted.
       return CallProfileContext.Factory.wrapCallable(callable, transactionType, group, logvars);
        
    }
    
    public static <T> Callable<T> wrapCallable(Callable<T> callable, String group) {
        // Null transaction type and no log variables.
        return wrapCallable(callable,null, group);
     }
    
    /**
     * @return whether this is top level transaction
     */
    public static boolean isTopLevel()
    {
        // getLevel reports -1 when no context exists, so this is true when nothing is open on the
        // thread.
        return getLevel()==-1;
    }
    public static int getLevel() {
        CallCtxImpl ctx = CallCtxImpl.getCurrentContext();
        // -1 marks that no context is open on this thread.
        return ctx != null?ctx.getLevel():-1;
    }

    /**
     * This method is deprecated and should not be used.<br/>
     * Start transaction and tag the content with the additional message.
     * 
     * @param additional
     * @return correlation ID after this method is called
     * @deprecated
     */
    @Deprecated
    public static String startTransaction(String transactionType, String group, String additional) {
        // The message is a name/value pair in a plain array handed to toLogVars; the correlation
        // ID comes back as a string.
        return _startTransaction(transactionType, group, new Object[] { "applog.msg=", additional }, null).toString();
    }

    /**
     * This method is deprecated and should not be used.<br/>
     * Start transaction without tagging any additional content.
     * 
     * @return correlation ID after this method is called
     */
    @Deprecated
    public static String startTransaction(String transactionType, String group) {
        return _startTransaction(transactionType, group, null,null).toString();
    }

    /**
     * start transaction and tag the content with additional log variables.
     * 
     * @param logvars
     * @return GUID of the started transaction
     */
    public static GUID startTransaction(String transactionType, String group, Object... logvars) {
        return new GUID(_startTransaction(transactionType, group, logvars,null));
    }

    /**
     * This method is deprecated and should not be used.<br/>
     * start transaction with sessionID and additional message
     * 
     * @param sessionId
     * @param params
     * @return GUID of the started transaction
     * @deprecated 
     */
    @Deprecated
    public static GUID startTransactionWithSession(String sessionId,String transactionType, String group, String params) {
        return  new GUID(_startTransaction(transactionType, group, new Object[] { "applog.msg=", params }, sessionId));
    }

    /**
     * sessionId is applied only if no context is open on this thread; otherwise the transaction
     * nests and the session is not used.
     */
    public static GUID startTransactionWithSession(String sessionId,String transactionType, String group, Object ... logvars) {
        return  new GUID(_startTransaction(transactionType, group, logvars, sessionId));
    }
    
    public static GUID startReferenceTransaction(String transactionType, String group, String correlationID, Object ... logvars) {
        return  startReferenceTransactionWithSession(null,transactionType, group,  correlationID, logvars);
     }

    /**
     * This method is deprecated and should not be used.<br/>
     * start a local transaction that uses a global correlationID that is provided by client
     * 
     * @param transactionType
     * @param group
     * @param correlationID
     * @return GUID of the started transaction
     * @deprecated 
     */
    @Deprecated
    public static GUID startReferenceTransactionWithSession(String sessionId, String transactionType, String group, String correlationID,String params) {
        // params becomes the only log-variable entry, with no name in front of it.
        return _startReferenceTransaction(sessionId,transactionType, group,  correlationID,params);
    }
    @Deprecated
    public static GUID startReferenceTransactionWithSession(String sessionId,String transactionType, String group, String correlationID, Object ... logvars) {
        return _startReferenceTransaction(sessionId,transactionType, group, correlationID, logvars);
    }
    private static  GUID _startReferenceTransaction(String sessionId,String callLevel, String callGroup, String correlationID, Object ... logvars){
        // The session is added by parsing the ID, setting the session and reserializing, so the
        // deserialized context carries it; without a session the ID is used as given.
        if (sessionId != null) {
            CorrelationID cid = new CorrelationID(correlationID);
            cid.setSessionID(sessionId);
            correlationID = cid.toString();
        }
        // Starts from the client-supplied ID; any context already on this thread is not consulted.
        CallProfileInitialCtx ctx = CallProfileContext.Factory.deserializeFromCorrelationID(correlationID);
        CallProfileContext newcontext=ctx.callStarted(callLevel,callGroup, CallCtxImpl.toLogVars(logvars));
        // The cast assumes the new context is a CallCtxImpl.
        return new GUID(((CallCtxImpl)newcontext).getCorrelationId());
    }
    
    private static CorrelationID _startTransaction(String callLevel, String callGroup,Object[] logvars,String sessionId) {
        // An open context makes the new transaction nest under it; sessionId only reaches a fresh
        // initial context.
        CallProfileInitialCtx ctx = CallCtxImpl.getCurrentContext();
        if (ctx == null) {
            ctx = CallProfileContext.Factory.createInitialContext(sessionId);
        }
        CallProfileContext newcontext = ctx.callStarted(callLevel, callGroup,CallCtxImpl.toLogVars(logvars));
        return ((CallCtxImpl) newcontext).getCorrelationId();
    }

    /**
     * add additional log variables to current open transaction
     * 
     * @param logvars
     */
    public static void addLogVars(LogVar<?> ... logvars) {
        // Variables are dropped silently when no transaction is open.
        CallProfileContext ctx = CallCtxImpl.getCurrentContext();
        if (ctx != null) {
            ctx.addLogvars(logvars);
        }

    }
    
    /**
     * add an additional log variable to current open transaction, a trailing '=' in the name is dropped
     * 
     * @param name
     * @param value
     */
    public static void addLogVar(String name, Object value) {
        String n=name;
        // Only one trailing '=' is removed, e.g. "applog.msg=" becomes "applog.msg"; a null name
        // throws NullPointerException.
        if (name.endsWith("=")) {
            n= name.substring(0, name.length()-1);
        }
        addLogVars(LogVar.with(n, value));
    }
    
    /**
     * This method is deprecated and should not be used.<br/>
     * 
     * @deprecated 
     * @param group
     * @param additional
     */
    @Deprecated
    public static void endTransaction(String group, String additional) {
        // Added before the call ends so the message attaches to this transaction.
        if (additional != null) {
            addLogVar("applog.msg", additional);
        }
        CallProfileContext ctx=CallCtxImpl.getCurrentContext();
        if (ctx!=null)
        {
            ctx.callEnded();
        }
    }

    /**
     * if one of the log variables are of Exception type, it will be processed accordingly
     * 
     * @param logvars
     */
    @Deprecated
    public static void endTransaction(String group_or_params, Object... logvars) {
        // With no extra arguments the string itself becomes the only log variable; otherwise it is
        // not passed on.
        if (logvars == null || logvars.length == 0) {
            _endTransaction(null,group_or_params);
        } else {
           endTransactionWithParams(logvars);
        }
        
    }
    public static void endTransaction() {
        // The cast makes null the varargs array itself, so no exception scan runs and no variables
        // are added.
        endTransactionWithParams((Object[]) null);
    }
    public static void endTransactionWithParams( Object... logvars) {
        _endTransaction(null, logvars);
    }
    public static void endTransactionWithGUID( GUID guid) {
        // guid must be non-null.
        endTransactionWithCorrelationId(guid.getCorrelationID());   
    }
    public static void  endTransactionWithCorrelationId(String correlationId) {
        // Ends the matching transaction even if it is not the current one; no-op if none matches.
        CallProfileContext ctx=CallCtxImpl.locateByCorrelationId(new CorrelationID(correlationId));
        if (ctx!=null) {
            ctx.callEnded();
        }
    }
    

    private static void _endTransaction(String loc, Object... logvars) {
        if (logvars != null) {
            for (Object o : logvars) {
                // Only Exception instances are logged, as fatal, even without an open transaction;
                // they still go into the log variables below.
                if (o instanceof Exception) {
                    logException((Exception) o);
                }
            }
        }
        CallProfileContext ctx =CallCtxImpl.getCurrentContext();
        if (ctx != null) {
            if (logvars != null) {
                LogVar<?>[] lvs=CallCtxImpl.toLogVars(logvars);
                ctx.addLogvars(lvs);
            }
            // Ends only the current transaction, not its parents.
            ctx.callEnded();
        }
    }

    public static void endAllTransaction() {
        // A null current context is passed on as is.
        CallProfileContext.Factory.clearCallGraph(CallCtxImpl.getCurrentContext());
    }

    /**
     * set the current transaction to failed
     * 
     * @param reason
     */
    public static void markTransactionFailed(String reason) {
        CallProfileContext ctx=CallCtxImpl.getCurrentContext();
        if (ctx!=null)
        {
            // No-op without an open transaction.
            ctx.markFailed(reason);
        }
    }

    /**
     * reports a fatal exception message and current transaction, if the exception is fatal to the current RPC message, this will fail the call
     * 
     * @param e
     */
    public static void logException(Throwable e) {
        // e must be non-null, since its message is read before _logException checks for null; a
        // null message becomes "null".
        _logException( e.getMessage() + "", null, e, true);
    }

    /**
     * reports a fatal exception message and current transaction, if the exception is fatal to the current RPC message, this will fail the call
     * 
     * @param e
     */
    public static void logException(String message, Throwable e) {
        _logException( message + ": " + e.getMessage(), null, e, true);
    }
    
    /**
     * reports a non fatal exception message and current transaction, non fatal exception means the exception will not cause the RPC message to fail. 
     * 
     * @param e
     */
    public static void logNonFatalException(String message, Throwable e) {
        // Recorded without marking the transaction failed.
        _logException( message+" "+ e.getMessage(), null, e, false);
    }

    /**
     * This method is deprecated and should not be used.<br/>
     * reports a fatal exception message and current transaction
     * 
     * @param logMessage
     * @param className
     * @param methodName
     * @param e
     * @deprecated 
     */
    @Deprecated
    public static void logException(String logMessage, String className, String methodName, Throwable e) {
        _logException( logMessage, className+"."+methodName, e, true);
    }
    private static  void  _logException( String logMessage,String loc, Throwable e, boolean markFailed){
        if (e==null) {
            return;
        }
        CallProfileContext ctx =CallCtxImpl.getCurrentContext();
        // Without a context the failure flag cannot apply; the exception goes to the
        // backward-compatible logger.
        if (ctx!=null) {
            ctx.logException(e, markFailed);
        }else{
            CallLoggerImpl.logBackwardCompatibleException( e);
        }
        
    }

    
    /**
     * This method is deprecated and should not be used.<br/>
     * use to start a thread transaction
     * 
     * @deprecated 
     */
    @Deprecated
    public static void startThread(TransactionLogger parentTransaction) {
        // parentTransaction must be non-null; DUMMY gives a thread transaction with no parent.
        startThreadTransaction(parentTransaction.initialThreadGuid);
    }
    
    /**
     * This method is deprecated and should not be used.<br/>
     * @deprecated 
     * @param initialThreadGuid guid of the parent thread transaction to include in the current thread transaction, or null if there is none
     */
    @Deprecated
    public static void startThreadTransaction(GUID initialThreadGuid) {
        // Both branches open a "THREAD" transaction tagged with the thread name, nested under any
        // transaction already open here.
        if (initialThreadGuid == null) {
            startTransaction("THREAD", "N-THREAD",LogVar.with("tx.tname", Thread.currentThread().getName())
                    );
        } else {
            startTransaction("THREAD", "N-THREAD", LogVar.with("tx.parent", initialThreadGuid.getGuid()),LogVar.with("tx.tname", Thread.currentThread().getName())
                    );
        }
    }
    
    /**
     * This method is deprecated and should not be used.<br/>
     * @deprecated 
     */
    @Deprecated
    public static void endThread() {
       // Ends every transaction on the thread, not just the thread transaction.
       endThreadTransaction();
    }
    
    /**
     * This method is deprecated and should not be used.<br/>
     * ends all transactions of the current thread
     * @deprecated 
     */
    @Deprecated
    public static void endThreadTransaction() {
        endAllTransaction();
    }

    /***
     * @return a new instance holding the GUID of the current transaction
     * @deprecated
     */
    @Override
    @Deprecated
    public TransactionLogger clone() throws CloneNotSupportedException {
        // Does not use super.clone and copies nothing from this; it takes the GUID of the thread's
        // current transaction, or a new unattached one.
        return new TransactionLogger(getGUID());
    }

}
