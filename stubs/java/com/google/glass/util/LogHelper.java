// Stand-in for the Glass platform's LogHelper, written from its callers.
package com.google.glass.util;

import android.util.Log;

/** Logging helpers. */
public class LogHelper {

  private LogHelper() {}

  /** Logs a message holding personal data; user builds leave it out. */
  public static void logPii(int priority, String tag, String msg) {
    if (!BuildHelper.isUser()) {
      Log.println(priority, tag, msg);
    }
  }
}
