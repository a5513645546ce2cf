/*
 * Declares a runtime-retained marker annotation and, nested in it, one annotation per value type
 * that holds a default for a field or method. Each nested annotation carries the marker, so
 * reflection can recognize any of them by checking its annotation type for DefaultValue.
 */
package com.miroro.platform.scm.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Default annotations For configuration properties from void signatures.
 * For Properties and Methods.
 * Default value APIs used to override default values.
 */
@Documented
@Target({ElementType.ANNOTATION_TYPE}) 
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultValue {

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface String {
			// Inside this body the nested String, Class, Boolean, Long, Float and Double shadow
			// the java.lang types, so members must name java.lang explicitly.
			java.lang.String value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Class {
			// The wildcard accepts any class literal as the default.
			java.lang.Class<?> value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Boolean {
			boolean value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface DefaultByte {
			// Annotation members may only be primitives, String, Class, enums, annotations or
			// arrays of these, so each numeric or character default is held as its primitive.
			byte value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface DefaultChar {
			char value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface DefaultShort {
			short value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Int {
			int value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Long {
			long value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Float {
			float value();
		}

		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Double {
			double value();
		}

		/** Default value in String name=value format
		 *
		 */
		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface List {
			// An annotation member cannot be a List, so element defaults come as a String array.
			java.lang.String[] value();
		}

		/** Default value in String name=value format 
		 *
		 */
		@DefaultValue
		@Documented
		@Target({ElementType.METHOD, ElementType. FIELD})
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Array {
			// Same String array shape as List; only the annotation type differs.
			java.lang.String[] value();
		}
}
