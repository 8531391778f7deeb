// Stand-in for the Glass platform's SetupHelper, written from its callers: reads a global
// setting that the setup flow writes.
package com.google.glass.util;

import android.content.Context;
import android.provider.Settings;

/** Whether the device setup has been finished. */
public class SetupHelper {

  /** Settings.Global int, 1 once setup has finished. */
  public static final String SETUP_FINISHED_SETTING = "glass_setup_finished";

  private SetupHelper() {}

  /** Returns whether {@link #SETUP_FINISHED_SETTING} is 1; unset is not finished. */
  public static boolean wasSetupFinished(Context context) {
    return Settings.Global.getInt(context.getContentResolver(), SETUP_FINISHED_SETTING, 0) == 1;
  }
}
