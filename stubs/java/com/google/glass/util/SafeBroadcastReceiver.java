// Stand-in for the Glass platform's SafeBroadcastReceiver, written from its callers: a
// BroadcastReceiver that is registered at most once and unregistered only when registered.
package com.google.glass.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.google.glass.logging.UserEventAction;
import com.google.glass.logging.UserEventHelper;

/**
 * A BroadcastReceiver that keeps track of its registration: registering it while registered and
 * unregistering it while not registered do nothing.
 */
public abstract class SafeBroadcastReceiver extends BroadcastReceiver {

  private boolean registered;

  /** Returns the log tag of this receiver. */
  protected abstract String getTag();

  /** Registers for the given actions. */
  public void register(Context context, String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    register(context, filter);
  }

  /** Registers for {@code filter}. */
  public synchronized void register(Context context, IntentFilter filter) {
    if (registered) {
      Log.d(getTag(), "Already registered, ignoring register.");
      return;
    }
    context.registerReceiver(this, filter);
    registered = true;
  }

  public synchronized void unregister(Context context) {
    if (!registered) {
      Log.d(getTag(), "Not registered, ignoring unregister.");
      return;
    }
    context.unregisterReceiver(this);
    registered = false;
  }

  protected void logUserEvent(Context context, UserEventAction action, String data) {
    new UserEventHelper(context).log(action, data);
  }
}
