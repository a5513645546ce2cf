/*
 * Holds three atomic counters for one topic: messages sent, their total size in bytes, and
 * messages dropped.
 */
package com.miroro.platform.logmonimpl.transport.kafka;

import java.util.concurrent.atomic.AtomicLong;

public class LogMonTopicStats {	
    final AtomicLong messageCount = new AtomicLong(0L);
    final AtomicLong messageSize = new AtomicLong(0L);
    final AtomicLong dropMessagesCounter = new AtomicLong(0L);
    
    /**
     * The getters return the live counters, not snapshots, so callers read or change the values in
     * place.
     */
    public AtomicLong getMessageCount(){
    	return this.messageCount;
    }
    public AtomicLong getMessageSize(){
    	return this.messageSize;
    }
    public AtomicLong getDropMessagesCounter(){
    	return this.dropMessagesCounter;
    }
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(" messageCount : ").append(this.messageCount.get());
		sb.append(" messageSize : ").append( this.messageSize.get());
		sb.append(" dropMessagesCounter : ").append(this.dropMessagesCounter.get());
		return sb.toString();
	}
}
