package com.miroro.platform.scm.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** At runtime when the configuration object is being bound to the client,
 * it ignores the property.  This allows feedback from the client to be used.
 * If this is called with @CCMConfigured( ... ), the @CCMConfigured wins
 * and the property is extracted.
 * If this is set on both set/get, then no property or getter call is made
 * at runtime.
 * If this overrides a @CCMProperty, then this annotation is used to ignore
 * @CCMProperty at runtime.
 *
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CCMIgnore {
	
}
