package com.miroro.platform.logmon;

/**
 * Destination writing interface.
 */
public interface ILogDestination {

}
