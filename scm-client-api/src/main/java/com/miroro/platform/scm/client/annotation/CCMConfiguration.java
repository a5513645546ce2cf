package com.miroro.platform.scm.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** CCMConfiguration is used to associate the key to value properties to a class.
 * This must be used before @CCMConfigured since it is used to define
 * the unique context of properties used.
 *  
 * 
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CCMConfiguration {
	
	/** Used to differenciate properties when a single application
	 * has multiple services and uses the same configuration.
	 * Format is key is context, value is context value where appropriate.
	 * If the value component is empty, it is merely removed from context.
	 * Example: {"ContextKey1=ContextValue1", "ContextKeyOnly2"}
	 * @return List of Strings with key=value pair. May be empty or null.
	 */
	String [] contextKeys() default {};
	
	/** Used to differenciate properties when a single application
	 * has multiple services and uses the same configuration.
	 * Example: ServiceName1
	 * @return Service to which this configuration is associated. May be empty or null.
	 */
	String serviceName() default "";
	
	/** Use this to say load set of properties from this name.  So you can
	 * load the same property set multiple times and manipulate before getting final.
	 * May be empty or null.
	 * Example: ResourceCredentials
	 * @return Name used to load properties.
	 */
	String configName() default "";
	
}
