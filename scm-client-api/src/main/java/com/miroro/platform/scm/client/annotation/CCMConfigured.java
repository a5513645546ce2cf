package com.miroro.platform.scm.client.annotation;

import com.miroro.platform.scm.client.LookupOrder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation is used to auto load configurations from ccm using
 * annotation to identify fields.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CCMConfigured {
	/** Order of resolution when aggregating to final value to use in app. The final
	 * value might be surfaced to client in other ways.  This does NOT affect
	 * any override value list and current set value such as in Configuration.set.
	 * @return Defaults to DEFAULT lookup order, letting the library decide.
	 */
	LookupOrder lookupOrder() default LookupOrder.DEFAULT;
}
