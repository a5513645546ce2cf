package com.miroro.platform.logging.client.type;

/**
 * This class is deprecated and should not be used.
 *
 */
@Deprecated
public class TransactionManager  {

    /**
     * This method is deprecated and should not be used.<br/>
     * @return whether a transaction is open on the current thread
     * @deprecated 
     */
@Deprecated
    public static boolean isParentTransactionAvailable() {
        // False when no context is open on this thread, where getLevel reports -1.
        return !TransactionLogger.isTopLevel();
    }

   
    /**
     * This method is deprecated and should not be used.<br/>
     * @return a shared placeholder instance
     * @deprecated 
     */
    @Deprecated
    public static TransactionLogger get() {
        // Shared instance holding a null GUID; startThread with it opens a thread transaction
        // without a parent.
        return TransactionLogger.DUMMY;
    }
    
    /**
     * This method is deprecated and should not be used.<br/>
     * @deprecated 
     * @return level of transaction of the current thread
     */
    @Deprecated
    public static int getStackSize() {
        // -1 when no context is open on this thread.
        return TransactionLogger.getLevel();
    }
 

    /**
     * This method is deprecated and should not be used.<br/>
     * ends the current transaction
     * @deprecated 
     */
    @Deprecated
    public static void remove() {
        // Ends only the innermost current transaction.
        TransactionLogger.endTransaction();
    }
    

    /**
     * This method is deprecated and should not be used.<br/>
     * ends all transactions of the current thread
     * @deprecated 
     */
    @Deprecated
    public static void clearAllTransactionFromCurrentThread()
    {
        TransactionLogger.endAllTransaction();
    }
  
}
