// Stand-in for the Glass platform's BluetoothAdapterWrapper, written from its callers: a thin
// wrapper over the default BluetoothAdapter.
package com.google.glass.companion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/** Wraps the default BluetoothAdapter. */
public class BluetoothAdapterWrapper {

  private final BluetoothAdapter adapter;

  private BluetoothAdapterWrapper(BluetoothAdapter adapter) {
    this.adapter = adapter;
  }

  /** Returns a wrapper of the default adapter. */
  public static BluetoothAdapterWrapper getBluetoothAdapterWrapper() {
    return new BluetoothAdapterWrapper(BluetoothAdapter.getDefaultAdapter());
  }

  /** Returns whether the adapter exists and is on. */
  public boolean isBluetoothEnabled() {
    return adapter != null && adapter.isEnabled();
  }

  /** Returns the bonded devices, wrapped; none when there is no adapter. */
  public List<BluetoothDeviceWrapper> getBondedDeviceWrappers() {
    List<BluetoothDeviceWrapper> wrappers = new ArrayList<>();
    if (adapter != null) {
      for (BluetoothDevice device : adapter.getBondedDevices()) {
        wrappers.add(new BluetoothDeviceWrapper(device));
      }
    }
    return wrappers;
  }
}
