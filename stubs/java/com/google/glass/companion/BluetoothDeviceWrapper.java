// Stand-in for the Glass platform's BluetoothDeviceWrapper, written from its callers: a thin
// wrapper over a BluetoothDevice.
package com.google.glass.companion;

import android.bluetooth.BluetoothDevice;

/** Wraps a BluetoothDevice. */
public class BluetoothDeviceWrapper {

  private final BluetoothDevice device;

  public BluetoothDeviceWrapper(BluetoothDevice device) {
    this.device = device;
  }

  public String getAddress() {
    return device.getAddress();
  }

  /** Returns the wrapped device. */
  public BluetoothDevice getDevice() {
    return device;
  }
}
