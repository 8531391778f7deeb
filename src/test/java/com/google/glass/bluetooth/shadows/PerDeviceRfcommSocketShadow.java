package com.google.glass.bluetooth.shadows;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * As on a device, an RFCOMM socket belongs to the device that made it (getRemoteDevice): Robolectric
 * gives all devices one socket without a device. One socket per device, which a test gets again.
 */
@Implements(BluetoothDevice.class)
public class PerDeviceRfcommSocketShadow extends ShadowBluetoothDevice {
  private static final Map<BluetoothDevice, BluetoothSocket> sockets = new HashMap<>();

  @RealObject private BluetoothDevice device;

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
    return sockets.computeIfAbsent(device, d -> {
      BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
      ReflectionHelpers.setField(socket, "mDevice", d);
      return socket;
    });
  }

  @Resetter
  public static void resetSockets() {
    sockets.clear();
  }
}
