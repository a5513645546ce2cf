package com.miroro.platform.logmonimpl.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If this annotation is applied to a member of a container, the value of the annotated member will be passed into the container
 * monitoring system.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface ShowParam {
}
