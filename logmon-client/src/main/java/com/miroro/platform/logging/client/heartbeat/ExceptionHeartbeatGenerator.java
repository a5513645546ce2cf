/*
 * Counts exception occurrences per name and stack id between heartbeats, and keeps the first chain
 * seen for each integer stack id. logException adds to a shared map, and generate swaps that map
 * for an empty one. Each counted key is then emitted as an "EX" heartbeat, with "CAUSE" or "LOG"
 * chosen by the sign of its counter. logStackId sends an audit record the first time a given
 * integer stack id is seen.
 */
package com.miroro.platform.logging.client.heartbeat;

import com.miroro.platform.logging.client.type.AuditLogger;
import com.miroro.platform.logging.client.type.HeartBeatLogger;
import com.miroro.platform.logmon.LogVar;
import com.miroro.platform.logmonimpl.context.GlobalLogMonContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The {@link ExceptionHeartbeatGenerator} can be used to create a heartbeat for the exceptions logged by your application.
 */
@Deprecated
public class ExceptionHeartbeatGenerator implements Generator
{

    /**
     * Wrapped in an AtomicReference so generate can replace the whole map in one step; counts made
     * after the swap land in the new map.
     */
    private static final AtomicReference<ConcurrentHashMap<String, AtomicInteger>> exList = new AtomicReference<ConcurrentHashMap<String, AtomicInteger>>(
            new ConcurrentHashMap<String, AtomicInteger>());

    /**
     * Keyed by integer stack id and never cleared here, so each id is audited at most once per
     * class load.
     */
    private static final ConcurrentHashMap<Integer, String> stackIds = new ConcurrentHashMap<Integer, String>();

    @Override
    @Deprecated
    public void generate()
    {
        ConcurrentHashMap<String, AtomicInteger> map = exList
                .getAndSet(new ConcurrentHashMap<String, AtomicInteger>());

        for (Map.Entry<String, AtomicInteger> me : map.entrySet())
        {
            List<LogVar<?>> collectorStats = new ArrayList<LogVar<?>>();
            int counter = me.getValue().get();
            // a negative count marks exceptions seen as causes
            boolean isCause = false;
            // Example: a key logged three times as a cause holds -3, which is reported as cnt 3
            // under "CAUSE".
            if (counter < 0)
            {
                isCause = true;
                counter = -counter;
            }

            collectorStats.add(LogVar.<Integer> with("cnt", counter));

            HeartBeatLogger.logHeartBeat("EX", isCause ? "CAUSE" : "LOG",
                    me.getKey(), collectorStats);
        }
    }

    @Deprecated
    public static void logException(String name, String stackID, boolean isCause)
    {
        // When the exception heartbeat is disabled, nothing is counted, and generate finds an
        // empty map.
        if (!GlobalLogMonContext.INSTANCE.isExceptionHeartbeatEnabled())
        {
            return;
        }
        ConcurrentHashMap<String, AtomicInteger> map = exList.get();
        String key = name + "#" + stackID;
        // The first sighting inserts 1 or -1. Later sightings move the existing counter up for
        // logged exceptions or down for causes.
        AtomicInteger ai = map.putIfAbsent(key, new AtomicInteger(
                isCause ? -1 : 1));
        if (ai != null)
        {
            if (isCause)
            {
                ai.decrementAndGet();
            }
            else
            {
                ai.incrementAndGet();
            }
        }
    }

    @Deprecated
    public static void logStackId(boolean isCause, String chain, int intStackID,
            String fullStack)
    {
        // Only the call that wins putIfAbsent sees null, so one audit record is written per stack
        // id even under concurrent calls.
        String curValue = ExceptionHeartbeatGenerator.stackIds.putIfAbsent(intStackID, chain);
        if (curValue == null)
        {
            AuditLogger.logAudit("STACKID", chain, fullStack);
        }
    }

}
