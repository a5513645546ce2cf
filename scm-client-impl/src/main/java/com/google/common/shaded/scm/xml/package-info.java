/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.google.common.shaded.scm.xml;

import javax.annotation.ParametersAreNonnullByDefault;
