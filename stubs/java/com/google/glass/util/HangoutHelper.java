// Stand-in for the Glass platform's HangoutHelper, written from its callers: reads the last
// sticky hangout status broadcast.
package com.google.glass.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Whether a hangout (video call) is going on. */
public class HangoutHelper {

  /** Sticky broadcast sent when a hangout starts or ends. */
  public static final String ACTION_HANGOUT_STATUS = "com.google.glass.action.HANGOUT_STATUS";

  /** Boolean extra of {@link #ACTION_HANGOUT_STATUS}: true while in a hangout. */
  public static final String EXTRA_IN_HANGOUT = "com.google.glass.extra.IN_HANGOUT";

  private final Context context;

  public HangoutHelper(Context context) {
    this.context = context;
  }

  /** Returns the state of the last sticky broadcast; false when there is none. */
  public boolean isInHangout() {
    Intent intent = context.registerReceiver(null, new IntentFilter(ACTION_HANGOUT_STATUS));
    return intent != null && intent.getBooleanExtra(EXTRA_IN_HANGOUT, false);
  }
}
