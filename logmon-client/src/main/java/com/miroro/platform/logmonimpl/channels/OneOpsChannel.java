package com.miroro.platform.logmonimpl.channels;

import com.miroro.platform.logging.client.heartbeat.TransactionHeartbeatGenerator;
import com.miroro.platform.logmonimpl.context.OneOpsAvatar;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.Flushable;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * OneOps avatar channel. Writes a standard 3-value output,
 * one thing per line.
 *
 */
public class OneOpsChannel
    implements Flushable, Closeable
{
    PrintWriter output=null;

    /**
     * Flushes data out to avatar-collected file, if possible and
     * enabled.
     *
     */
    @Override
    public void flush()
        throws IOException
    {
        if(!OneOpsAvatar.isChannelEnabled()) return;
       
        //The filename may not be available. We shouldn't fail in such
        //a situation but quietly do nothing.

        String filename=OneOpsAvatar.getOneOpsFilename();
        if(null==filename) return;
        
        // Append is false, so each flush rewrites the file and it holds only the latest three
        // values.
        output=new PrintWriter(new FileWriter(filename,false));
        // Index 0 is written as hits, 1 as latency and 2 as errors, so fewer than three entries
        // would throw.
        long stats[]=TransactionHeartbeatGenerator.getTopLevelStats();
        output.println("hits="+stats[0]);
        output.println("latency="+stats[1]);
        output.println("errors="+stats[2]);
        output.close();
    }

    @Override
    public void close()
        throws IOException
    {
        // Flush already closes each writer it opens, and closing a PrintWriter again has no
        // effect.
        if(null!=output) output.close();
    }
}
