package com.google.glass.bluetooth.headset;

/**
 * JNI library wrapper for the code that shuffles bytes from the HFP-connected phone into the HFP
 * connection hooking the Glass ear piece + microphone to the same phone.
 */
public class BluetoothPcmInterfaceWrapper {

  static {
    // This runs on first use of the class and throws UnsatisfiedLinkError if the library cannot be
    // loaded.
    System.loadLibrary("btscopcm");
  }

  /**
   * Starts the native handling of audio data received from the phone over the Bluetooth SCO
   * socket.
   */
  public native int nativePhoneCallInStart();

  /**
   * Starts the native handling of audio data sent from the mic down the Bluetooth SCO socket to
   * the phone.
   */
  public native int nativePhoneCallOutStart();

  /**
   * Stops the native handling started by nativePhoneCallInStart and nativePhoneCallOutStart.
   */
  public native int nativePhoneCallAllStop();

  @Override
  protected void finalize() throws Throwable {
    // This stops native handling when the wrapper is garbage collected, though when that happens
    // is not guaranteed.
    nativePhoneCallAllStop();
    super.finalize();
  }
}
