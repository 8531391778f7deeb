// Stand-in for the Glass platform's PowerHelper, written from its callers.
package com.google.glass.util;

import android.content.Context;
import android.os.PowerManager;

/** Turns the screen on. */
public class PowerHelper {

  /** How long a wake-up keeps the screen on. */
  public static final long WAKE_UP_MILLIS = 5000;

  private final PowerManager.WakeLock wakeLock;

  public PowerHelper(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    wakeLock =
        powerManager.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "glass:PowerHelper");
    wakeLock.setReferenceCounted(false);
  }

  /** Turns the screen on and keeps it on for {@link #WAKE_UP_MILLIS}. */
  public void wakeUp() {
    wakeLock.acquire(WAKE_UP_MILLIS);
  }
}
