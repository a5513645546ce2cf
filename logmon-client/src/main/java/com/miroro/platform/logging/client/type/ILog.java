package com.miroro.platform.logging.client.type;

/**
 * This interface is deprecated and should not be used.
 *
 */
@Deprecated
public interface ILog {
     /**
      * Implementations get the entire value as one string per call.
      */
     public void log(String value);
}
