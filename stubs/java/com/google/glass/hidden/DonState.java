// Stand-in for the Glass platform's DonState, written from its callers: reads the last sticky
// don state broadcast.
package com.google.glass.hidden;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Whether the device is worn (donned). */
public class DonState {

  /** Sticky broadcast sent when the device is put on or taken off. */
  public static final String ACTION_DON_STATE = "com.google.glass.action.DON_STATE";

  /** Boolean extra of {@link #ACTION_DON_STATE}: true when donned. */
  public static final String EXTRA_IS_DONNED = "com.google.glass.extra.IS_DONNED";

  private DonState() {}

  /** Returns the state of the last sticky broadcast; false when there is none. */
  public static boolean isDonned(Context context) {
    Intent intent = context.registerReceiver(null, new IntentFilter(ACTION_DON_STATE));
    return intent != null && intent.getBooleanExtra(EXTRA_IS_DONNED, false);
  }
}
