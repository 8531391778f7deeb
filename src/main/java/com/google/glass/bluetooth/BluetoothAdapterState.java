package com.google.glass.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners when the Bluetooth adapter comes on and goes off. Each listener hears
 * "enabled" once per off-to-on change and "disabled" once per on-to-off change; a listener added
 * while the adapter is on hears "enabled" at once. The state receiver is registered only while
 * there are listeners. Use from the main thread.
 */
public class BluetoothAdapterState {

  private static final String TAG = BluetoothAdapterState.class.getSimpleName();

  /** Receives the adapter's state changes. */
  public interface Listener {
    void onBluetoothAdapterEnabled();

    void onBluetoothAdapterDisabled();
  }

  private final Context context;
  private final List<Listener> listeners = new ArrayList<Listener>();

  /** The last state delivered to the listeners. */
  private boolean enabled;
  private boolean registered;

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
        return;
      }
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      Log.d(TAG, "Adapter state changed: " + state);
      if (state == BluetoothAdapter.STATE_ON) {
        setEnabled(true);
      } else if (state == BluetoothAdapter.STATE_TURNING_OFF
          || state == BluetoothAdapter.STATE_OFF) {
        // Whichever comes first ends the "on" period; the second one finds nothing to change.
        setEnabled(false);
      }
    }
  };

  public BluetoothAdapterState(Context context) {
    this.context = context;
  }

  /**
   * Adds a listener. The first one registers the state receiver. If the adapter is on, the new
   * listener hears "enabled" before this returns.
   */
  public void addListener(Listener listener) {
    if (listeners.contains(listener)) {
      return;
    }
    listeners.add(listener);
    if (!registered) {
      context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      registered = true;
      enabled = isAdapterOn();
    }
    if (enabled) {
      listener.onBluetoothAdapterEnabled();
    }
  }

  /** Removes a listener. Removing the last one unregisters the state receiver. */
  public void removeListener(Listener listener) {
    listeners.remove(listener);
    if (listeners.isEmpty() && registered) {
      context.unregisterReceiver(receiver);
      registered = false;
      enabled = false;
    }
  }

  private void setEnabled(boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }
    this.enabled = enabled;
    // A copy, so a listener may remove itself while being told.
    for (Listener listener : new ArrayList<Listener>(listeners)) {
      if (enabled) {
        listener.onBluetoothAdapterEnabled();
      } else {
        listener.onBluetoothAdapterDisabled();
      }
    }
  }

  private static boolean isAdapterOn() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.isEnabled();
  }
}
