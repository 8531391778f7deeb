// Stand-in for the VisibleForTesting annotation of Google's Guava library, written from its
// callers: the build has no Guava, and this one annotation is all the code takes from it.
package com.google.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member whose visibility is wider than needed so that tests can reach it. */
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {}
