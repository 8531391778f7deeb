package com.google.glass.bluetooth;

import android.os.ParcelUuid;

/** Bluetooth service UUIDs used by this app. */
public final class BluetoothUuids {

  /** The assigned number of the Handsfree Audio Gateway service class, 0x111F. */
  public static final ParcelUuid BLUETOOTH_HANDSFREE_AUDIO_GATEWAY_UUID =
      ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");

  private BluetoothUuids() {
  }
}
