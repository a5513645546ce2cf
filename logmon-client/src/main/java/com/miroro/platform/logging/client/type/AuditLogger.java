/*
 * Audit records are forwarded to V1LoggerImpl.v1auditLogger, either as a plain message string or
 * as name/value pairs from a map. The map overloads turn each entry into a LogVar and pass the
 * collected values as an Object array, with a null message argument. The two-argument map overload
 * delegates with a null group.
 */
package com.miroro.platform.logging.client.type;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.facade.V1LoggerImpl;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class is deprecated and should not be used.
 */
@Deprecated
public class AuditLogger {
    
    /**
     * 
     * @param auditType type of audit. 
     */
    public static void logAudit(String auditType, String group, String auditMessage) {
        V1LoggerImpl.v1auditLogger(auditType, group, auditMessage);
    }
    
    /**
     * 
     * @param auditType type of audit. 
     */
    @Deprecated
    public static void logAudit(String auditType, Map<String, String> messageMap) {
        // The group is passed as null to the three-argument map overload.
        logAudit(auditType, null, messageMap);
    }
    
    public static void logAudit(String auditType, String group, Map<String, String> messageMap) {            
        ArrayList<LogVar<String>> lv= new ArrayList<LogVar<String>>();
        // A null map is tolerated and yields an empty array rather than a NullPointerException.
        if (messageMap !=null)
        {
            for (Map.Entry<String, String> me : messageMap.entrySet())
            {
                lv.add(LogVar.with(me.getKey(), me.getValue()));
            }
        }
        // The message slot is null here because the content travels only as the LogVar array.
        V1LoggerImpl.v1auditLogger(auditType,  group, null,  lv.toArray(new Object[lv.size()]));
    }

}
