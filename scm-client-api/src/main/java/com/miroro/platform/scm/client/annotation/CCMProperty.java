package com.miroro.platform.scm.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** This annotation is used to auto load configurations from ccm.
 * The propertyName is used as the key to get the value from the
 * configuration.
 *
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface CCMProperty {
	/** The propertyName used to get the property from the configuration.
	 * If no name is provided, then it uses a snaky notation to detemine the name.
	 * <br>
	 * Example:<br>
	 * If you annotate a field on a class named {@code myApp}:<br>
	 * <code>@CCMProperty</code><br>
	 * private String aPropertyName;<br>
	 * <br>
	 * Class name: {@code MyApp}<br>
	 * Field name: {@code aPropertyName}<br>
	 * Propertyname: {@code myApp.aPropertyName}<br>
	 * 
	 * @return the name to pull from configuration.
	 */
	String propertyName() default "";
	
	/**
	 * This is used to break the String to an array value or List
	 * of values. Default is a "," comma.
	 * 
	 * @return the delimiter to use breaking the string value into subvalues.
	 */
	String delimiter() default ",";
	
	/**
	 * At runtime, this is used for finding the final result for this property.
	 * Array and list will never be null based on defaults of this Object; instead
	 * an empty array or list is provided. Otherwise,
	 * it behaves like the core {@code get(...)}.
	 * @return TRUE if lists and arrays do not return null, but instead use Object default, and implement recursively taking component settings.
	 */
	boolean useElementDefaults() default true;
}
