// Stand-in for the Glass platform's BuildHelper, written from its callers.
package com.google.glass.util;

import android.os.Build;

/** Build type helpers. */
public class BuildHelper {

  private BuildHelper() {}

  /** Returns whether this is a user (release) build. */
  public static boolean isUser() {
    return "user".equals(Build.TYPE);
  }
}
