// Stand-in for the Glass platform's HiddenApiHelper, written from its callers: reaches the
// framework's hidden android.os.SystemProperties.
package com.google.glass.util;

import android.os.SystemProperties;

/** Access to hidden framework members. */
public class HiddenApiHelper {

  private HiddenApiHelper() {}

  /**
   * Returns system property {@code key}, or {@code def} when it is not set (empty: a null
   * {@code def} would come back from SystemProperties as "").
   */
  public static String getSystemProperty(String key, String def) {
    String value = SystemProperties.get(key);
    return value.isEmpty() ? def : value;
  }
}
