// Stand-in for the Glass platform's Assert, written from its callers.
package com.google.glass.util;

import android.os.Build;
import android.os.Looper;

/** Run-time checks that throw AssertionError when they fail. */
public class Assert {

  /** Build.FINGERPRINT of the Robolectric test host. */
  public static final String TEST_FINGERPRINT = "robolectric";

  private Assert() {}

  public static void assertTrue(boolean condition) {
    if (!condition) {
      throw new AssertionError("Assertion failed.");
    }
  }

  /** Fails on the main (UI) thread. */
  public static void assertNotUiThread() {
    if (Looper.getMainLooper().isCurrentThread()) {
      throw new AssertionError("Must not be called on the UI thread.");
    }
  }

  /** Fails unless running under test, told by the build fingerprint of the test host. */
  public static void assertIsTest() {
    if (!TEST_FINGERPRINT.equals(Build.FINGERPRINT)) {
      throw new AssertionError("Only allowed under test.");
    }
  }
}
