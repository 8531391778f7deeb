/*
 * Moves ServiceConnectionListener callbacks off the caller's thread, which in the headset code is
 * the connection's reader or writer thread. Each on* method logs, packs its argument into a
 * Message tagged with its own code, and posts it. handleMessage, running on this Handler's Looper
 * thread, unpacks the Message and calls the wrapped listener. As a result the wrapped listener is
 * called only on that thread, in posting order.
 */
package com.google.glass.bluetooth.headset;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.glass.util.BuildHelper;

/**
 * Protects a {@link ServiceConnectionListener} by dispatching callbacks on a Handler.
 */
class ServiceConnectionListenerHandler extends Handler implements ServiceConnectionListener {

  private static final String TAG = ServiceConnectionListenerHandler.class.getSimpleName();

  /**
   * Each on* method uses its own code; the matching case in handleMessage must cast obj back to
   * the type that method stored.
   */
  private static final int CALL_STATE_CHANGED = 1;
  private static final int CALL_SETUP_STATE_CHANGED = 2;
  private static final int CALLER_ID_CHANGED = 3;
  private static final int SPEAKER_VOLUME = 4;
  private static final int RING = 5;
  private static final int CONNECTED = 6;
  private static final int DISCONNECTED = 7;
  private static final int ERROR = 8;
  private static final int IN_BAND_RING_CHANGED = 9;

  private final ServiceConnectionListener listener;

  /**
   * The no-argument Handler constructor binds to the creating thread's Looper, which is where
   * handleMessage runs.
   */
  public ServiceConnectionListenerHandler(ServiceConnectionListener listener) {
    this.listener = listener;
  }

  /**
   * Skipped on user builds; the messages include values such as caller IDs.
   */
  private void log(String str) {
    if (!BuildHelper.isUser()) {
      Log.d(TAG, str);
    }
  }

  @Override
  public void handleMessage(Message msg) {
    // Each case unboxes obj with the cast that matches what its on* method stored; a mismatched
    // cast would throw on the handler thread.
    switch (msg.what) {
      case CALL_STATE_CHANGED:
        this.listener.onCallStateChanged((Integer) msg.obj);
        break;
      case CALL_SETUP_STATE_CHANGED:
        this.listener.onCallSetupStateChanged((Integer) msg.obj);
        break;
      case CALLER_ID_CHANGED:
        this.listener.onCallerIdChanged((String) msg.obj);
        break;
      case SPEAKER_VOLUME:
        this.listener.onSpeakerVolume((Integer) msg.obj);
        break;
      case RING:
        this.listener.onRing();
        break;
      case CONNECTED:
        this.listener.onConnected((BluetoothDevice) msg.obj);
        break;
      case DISCONNECTED:
        this.listener.onDisconnected((BluetoothDevice) msg.obj);
        break;
      case ERROR:
        this.listener.onError((Integer) msg.obj);
        break;
      case IN_BAND_RING_CHANGED:
        this.listener.onInBandRingChanged((Boolean) msg.obj);
        break;
      default:
        // Only reached for a code none of the on* methods sends.
        Log.w(TAG, "Unexpected handler message: " + msg);
    }
  }

  @Override
  public void onCallStateChanged(int state) {
    log("onCallStateChanged callState=" + state);
    // The int is autoboxed to Integer, matching the cast in handleMessage.
    sendMessage(obtainMessage(CALL_STATE_CHANGED, state));
  }

  @Override
  public void onCallSetupStateChanged(int callSetupState) {
    log("onCallSetupStateChanged callSetupState=" + callSetupState);
    sendMessage(obtainMessage(CALL_SETUP_STATE_CHANGED, callSetupState));
  }

  @Override
  public void onInBandRingChanged(boolean inBandRing) {
    log("onInBandRingChanged inBandRing=" + inBandRing);
    // Boxed to Boolean for the matching cast.
    sendMessage(obtainMessage(IN_BAND_RING_CHANGED, inBandRing));
  }

  @Override
  public void onCallerIdChanged(String callerId) {
    log("onCallerIdChanged callerId=" + callerId);
    sendMessage(obtainMessage(CALLER_ID_CHANGED, callerId));
  }

  @Override
  public void onSpeakerVolume(int desiredVolume) {
    log("onSpeakerVolume desiredVolume=" + desiredVolume);
    sendMessage(obtainMessage(SPEAKER_VOLUME, desiredVolume));
  }

  @Override
  public void onRing() {
    log("onRing");
    // RING carries no object, so handleMessage reads nothing from it.
    sendMessage(obtainMessage(RING));
  }

  @Override
  public void onConnected(BluetoothDevice device) {
    log("onConnected device=" + device);
    sendMessage(obtainMessage(CONNECTED, device));
  }

  @Override
  public void onDisconnected(BluetoothDevice device) {
    log("onDisconnected device=" + device);
    sendMessage(obtainMessage(DISCONNECTED, device));
  }

  @Override
  public void onError(int errorCode) {
    log("onError errorCode=" + errorCode);
    sendMessage(obtainMessage(ERROR, errorCode));
  }
}
