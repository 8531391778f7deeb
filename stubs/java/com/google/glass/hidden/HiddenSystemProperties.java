// Stand-in for the Glass platform's HiddenSystemProperties, written from its callers: reaches
// the framework's hidden android.os.SystemProperties.
package com.google.glass.hidden;

import android.os.SystemProperties;

/** System property reads. */
public class HiddenSystemProperties {

  private HiddenSystemProperties() {}

  public static boolean getBoolean(String key, boolean def) {
    return SystemProperties.getBoolean(key, def);
  }
}
