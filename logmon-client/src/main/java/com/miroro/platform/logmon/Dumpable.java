package com.miroro.platform.logmon;

/**
 * Can be used to flag instance members of a class that can be enumerated into
 * NVPs, added as LogVars into log entries.
 */
public @interface Dumpable {

}
