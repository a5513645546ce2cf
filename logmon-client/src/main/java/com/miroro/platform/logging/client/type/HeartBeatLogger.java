/*
 * Heartbeats are sent to V1LoggerImpl.v1heartBeatLogger as a subtype, category, group and an array
 * of LogVar values. Map and NameValuePair overloads convert their input into a LogVar list and
 * funnel into the four-argument list overload. The batch overload logs each HeartBeatRecord in
 * list order, one call per record. A null list or map throws a NullPointerException.
 */
package com.miroro.platform.logging.client.type;

import com.miroro.platform.logging.client.data.NameValuePair;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.facade.V1LoggerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HeartBeatLogger {
    
    /**
     * Holds the arguments of one heartbeat; its fields are package-private so that
     * logHeartBeat(List) reads them directly.
     */
    public static class HeartBeatRecord{
        String msgSubType;
        String category;
        String group;
        List<LogVar<?>> logVarList;
        public HeartBeatRecord(String msgSubType, String category,
                String group, List<LogVar<?>> logVarList) {
            super();
            this.msgSubType = msgSubType;
            this.category = category;
            this.group = group;
            this.logVarList = logVarList;
        }
    }
    
    public static void logHeartBeat(String msgSubType, String category, String group,
            List<? extends LogVar<?>> logVarList) {
        // The array is sized to the list, so three LogVars become an Object array of length three.
        V1LoggerImpl.v1heartBeatLogger(msgSubType, category, group,
                logVarList.toArray(new Object[logVarList.size()]));
    }

    /**
     * Same as the overload above, but the caller supplies the timestamp, passed first.
     */
    public static void logHeartBeat(long ts, String msgSubType, String category, String group,
            List<? extends LogVar<?>> logVarList) {
        V1LoggerImpl.v1heartBeatLogger(ts, msgSubType, category, group, logVarList.toArray(new Object[logVarList.size()]));
    }

    /**
     * 
     * @param hbType
     * @param nvList
     */
    @Deprecated
    public static void logHeartBeat(String hbType, List<NameValuePair> nvList) {
        List<LogVar<?>> lv = new ArrayList<LogVar<?>>();
        for (NameValuePair nvp : nvList) {
            lv.add(LogVar.with(nvp.getName(), nvp.getValue()));
        }
        // The name becomes the subtype; category and group are null.
        logHeartBeat(hbType, null, null, lv);
    }
    
    /**
     * @param hbType
     * @param map
     */
    @Deprecated
    public static void logHeartBeat(String hbType, Map<String, String> map) {
        // Category and group are null; the map overload below does the conversion.
        logHeartBeat(hbType, null, null, map);
    }

    public static void logHeartBeat(String msgSubType, String category, String group, Map<String, String> map) {
        List<LogVar<?>> lv = new ArrayList<LogVar<?>>();
        for (Map.Entry<String, String> me : map.entrySet()) {
            lv.add(LogVar.with(me.getKey(), me.getValue()));
        }
        logHeartBeat(msgSubType, category, group, lv);
    }
       
    /**
     * An empty list logs nothing; a null record throws a NullPointerException.
     */
    public static void logHeartBeat(List<HeartBeatRecord> records){
        for (HeartBeatRecord record:records){
            logHeartBeat(record.msgSubType, record.category, record.group, record.logVarList);
        }
    }

}
