package com.miroro.platform.logging.client.heartbeat;

/**
 * Interface for stopping and restarting a component.
 */
@Deprecated
public interface Restartable
{
    /**
     * Stops and restarts one component; isRunning tells which state it is in.
     */
    @Deprecated
    public void stop();

    @Deprecated
    public boolean isRunning();

    @Deprecated
    public void start();
}
