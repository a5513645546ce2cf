/*
 * Event records are forwarded to V1LoggerImpl.v1eventLogger, always with null in the two slots
 * after the event type. A message arrives as one string, as a map turned into LogVar entries, or
 * as raw strings.
 */
package com.miroro.platform.logging.client.type;

import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.facade.V1LoggerImpl;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class is deprecated and should not be used. 
 *
 */
@Deprecated
public class EventLogger {

    @Deprecated
    public static void logEvent(String eventType, String group,String eventMessage) {
        // With a single message string, the group and message are passed and no extra values
        // follow.
        V1LoggerImpl.v1eventLogger(eventType, null, null, group,  eventMessage);
    }
    
    @Deprecated
    public static void logEvent(String eventType, String group,Map<String, String> messageMap) {
        ArrayList<LogVar<String>> lv= new ArrayList<LogVar<String>>();
        // Unlike the audit map overload, a null map is not checked and throws a
        // NullPointerException here.
        for (Map.Entry<String, String> me : messageMap.entrySet())
        {
            lv.add(LogVar.with(me.getKey(), me.getValue()));
        }
        V1LoggerImpl.v1eventLogger(eventType, null, null, group, null, lv.toArray(new Object[lv.size()]));
    }

    @Deprecated
    public static void logEvent(String eventType, String group, String... messages) {
        // The cast makes the strings the varargs array itself rather than one nested array
        // element.
        V1LoggerImpl.v1eventLogger(eventType, null, null, group, null, (Object[]) messages);
    }
     
    @Deprecated
    public static void logEvent(String eventType, Map<String, String> messageMap) {
        // The group is passed as null.
        logEvent(eventType, null, messageMap);
    }

}
