// Stand-in for the Glass platform's user-event logging service, written from its callers: each
// event is written to the Android log under TAG.
package com.google.glass.logging;

import android.content.Context;
import android.util.Log;

/** Logs user events. */
public class UserEventHelper {

  /** Log tag of the user events. */
  public static final String TAG = "UserEvent";

  public UserEventHelper(Context context) {}

  /** Logs {@code action} with no data: the message is the action name. */
  public void log(UserEventAction action) {
    Log.i(TAG, action.name());
  }

  /** Logs {@code action} with {@code data}: the message is the action name, a space and data. */
  public void log(UserEventAction action, String data) {
    Log.i(TAG, action.name() + " " + data);
  }

  /**
   * Joins keys and values, given in turn, into one string: {@code ("a", 1, "b", 2)} gives
   * {@code "a=1,b=2"}.
   */
  public static String createEventTuple(Object... keysAndValues) {
    if (keysAndValues.length % 2 != 0) {
      throw new IllegalArgumentException("Keys and values must come in pairs.");
    }
    StringBuilder tuple = new StringBuilder();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      if (i > 0) {
        tuple.append(',');
      }
      tuple.append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
    }
    return tuple.toString();
  }
}
