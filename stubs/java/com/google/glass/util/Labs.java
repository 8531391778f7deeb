// Stand-in for the Glass platform's Labs (experimental feature switches), written from its
// callers: each feature is a system property, off unless set.
package com.google.glass.util;

import android.os.SystemProperties;

import java.util.Locale;

/** Experimental features, each switched on by a system property. */
public class Labs {

  /** Prefix of the feature properties; the feature name in lower case follows it. */
  public static final String PROPERTY_PREFIX = "glass.labs.";

  /** The features. */
  public enum Feature {
    BLUETOOTH_HEADSET,
    BLUETOOTH_PCM,
    CALL_NOISE_CANCEL,
    PHONE_AEC_LOG;

    /** Returns the system property of this feature, e.g. "glass.labs.bluetooth_headset". */
    public String getProperty() {
      return PROPERTY_PREFIX + name().toLowerCase(Locale.US);
    }
  }

  private Labs() {}

  /** Returns whether the property of {@code feature} is set to true. */
  public static boolean isEnabled(Feature feature) {
    return SystemProperties.getBoolean(feature.getProperty(), false);
  }
}
