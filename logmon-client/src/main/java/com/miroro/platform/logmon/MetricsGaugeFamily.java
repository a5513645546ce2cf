/*
 * Deprecated annotation holding one string value; it can only be placed on methods, and runtime
 * retention lets reflection read it from them.
 */
package com.miroro.platform.logmon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
// can use in method only.
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface MetricsGaugeFamily {
    @Deprecated
    String value();
}
