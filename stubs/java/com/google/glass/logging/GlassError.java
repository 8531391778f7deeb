// Stand-in for the Glass platform's GlassError reporting, written from its callers: a report is
// written to the Android log under TAG.
package com.google.glass.logging;

import android.content.Context;
import android.util.Log;

/** An error shown to the user. */
public enum GlassError {
  AUDIO_CONTENTION_ERROR;

  /** Log tag of the reports. */
  public static final String TAG = "GlassError";

  /** Reports {@code error}. */
  public static void report(Context context, GlassError error) {
    Log.w(TAG, "Reported error: " + error.name());
  }
}
