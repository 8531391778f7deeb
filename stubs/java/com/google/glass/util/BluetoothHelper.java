// Stand-in for the Glass platform's BluetoothHelper, written from its callers.
package com.google.glass.util;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

/** Bluetooth device helpers. */
public class BluetoothHelper {

  /** Service class UUID of the Network Access Point (PAN NAP) profile, 0x1116. */
  public static final ParcelUuid NAP_UUID =
      ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB");

  private BluetoothHelper() {}

  /**
   * Returns text that names {@code device} in logs without its full address: the first four bytes
   * of the address are masked, as in "XX:XX:XX:XX:12:34". A null device gives "null".
   */
  public static String loggableDevice(BluetoothDevice device) {
    if (device == null) {
      return "null";
    }
    String address = device.getAddress();
    return address.length() == 17 ? "XX:XX:XX:XX" + address.substring(11) : address;
  }

  /** Returns whether the major class of {@code device} is phone. */
  public static boolean isPhone(BluetoothDevice device) {
    BluetoothClass bluetoothClass = device.getBluetoothClass();
    return bluetoothClass != null
        && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE;
  }

  /** Returns whether the known service UUIDs of {@code device} include NAP. */
  public static boolean hasNap(BluetoothDevice device) {
    ParcelUuid[] uuids = device.getUuids();
    if (uuids == null) {
      return false;
    }
    for (ParcelUuid uuid : uuids) {
      if (NAP_UUID.equals(uuid)) {
        return true;
      }
    }
    return false;
  }
}
