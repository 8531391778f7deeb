// Stand-in for the Glass platform's HiddenBluetoothPan, written from its callers: calls the
// hidden BluetoothPan members on a PAN profile proxy.
package com.google.glass.hidden;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;

import java.util.List;

/** Hidden BluetoothPan calls; {@code profile} is the PAN proxy. */
public class HiddenBluetoothPan {

  private HiddenBluetoothPan() {}

  public static List<BluetoothDevice> getConnectedDevices(BluetoothProfile profile) {
    return ((BluetoothPan) profile).getConnectedDevices();
  }

  public static boolean connect(BluetoothProfile profile, BluetoothDevice device) {
    return ((BluetoothPan) profile).connect(device);
  }

  public static boolean disconnect(BluetoothProfile profile, BluetoothDevice device) {
    return ((BluetoothPan) profile).disconnect(device);
  }
}
