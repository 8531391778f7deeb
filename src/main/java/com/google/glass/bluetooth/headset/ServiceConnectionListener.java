package com.google.glass.bluetooth.headset;

import android.bluetooth.BluetoothDevice;

/**
 * Class used to listen to events from phone state changes and user events.
 */
public interface ServiceConnectionListener {

  /**
   * Called when the value of the "call" indicator changes.
   *
   * @param state the new indicator value
   */
  void onCallStateChanged(int state);

  /**
   * Called when the value of the "callsetup" indicator changes.
   *
   * @param state the new indicator value
   */
  void onCallSetupStateChanged(int state);

  /**
   * Indicates if the in-band ring tone is turned on or not. If true, this indicates the phone will
   * send an audio stream to the remote Bluetooth device. Otherwise, the audio stream should be
   * played locally.
   */
  void onInBandRingChanged(boolean enabled);

  /**
   * Called when the caller id changes.
   *
   * @param callerId The caller id.
   */
  void onCallerIdChanged(String callerId);

  /**
   * Request to alter the speaker volume.
   *
   * @param desiredVolume integer between 0 and 15
   */
  void onSpeakerVolume(int desiredVolume);

  /**
   * Indicates the phone is getting an incoming call.
   */
  void onRing();

  /**
   * Notifies when a Bluetooth headset is connected.
   *
   * @param device the newly connected Bluetooth device
   */
  void onConnected(BluetoothDevice device);

  /**
   * Notifies when a Bluetooth headset is disconnected.
   *
   * @param device the newly disconnected Bluetooth device
   */
  void onDisconnected(BluetoothDevice device);

  /**
   * Notifies when an error occurs on the Bluetooth device.
   *
   * @param errorCode the +CME ERROR code, or -1 if none was given
   */
  void onError(int errorCode);
}
