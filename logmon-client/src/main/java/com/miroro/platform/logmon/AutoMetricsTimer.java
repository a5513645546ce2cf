/*
 * Deprecated annotation type with no members, so applying it conveys only its presence; with no
 * retention given it is kept at class level, not at runtime.
 */
package com.miroro.platform.logmon;

@Deprecated
public @interface AutoMetricsTimer {

}
