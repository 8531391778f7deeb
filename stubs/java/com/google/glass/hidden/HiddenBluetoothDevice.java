// Stand-in for the Glass platform's HiddenBluetoothDevice, written from its callers: calls the
// hidden BluetoothDevice members.
package com.google.glass.hidden;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/** Hidden BluetoothDevice calls. */
public class HiddenBluetoothDevice {

  private HiddenBluetoothDevice() {}

  public static boolean removeBond(BluetoothDevice device) {
    return device.removeBond();
  }

  /** Refuses the pending pairing request (cancelBondProcess on this platform). */
  public static boolean cancelPairingUserInput(BluetoothDevice device) {
    return device.cancelBondProcess();
  }

  public static boolean setPairingConfirmation(BluetoothDevice device, boolean confirm) {
    return device.setPairingConfirmation(confirm);
  }

  /** Returns the bytes of {@code pin}, or null when it is not a valid PIN. */
  public static byte[] convertPinToBytes(BluetoothDevice device, String pin) {
    return BluetoothDevice.convertPinToBytes(pin);
  }

  public static boolean setPin(BluetoothDevice device, byte[] pin) {
    return device.setPin(pin);
  }

  public static BluetoothSocket createScoSocket(BluetoothDevice device) throws IOException {
    return device.createScoSocket();
  }
}
