package com.google.glass.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Broadcasts the hands-free headset's state to the rest of the system, and reads it back. The
 * headset, call and call setup states and the caller id are sticky, so a reader gets the last one
 * sent; ring and error are plain broadcasts.
 */
public final class BluetoothHeadset {

  /** Sticky. Extras: {@link #EXTRA_STATE} (0 disconnected, 1 connected) and the device. */
  public static final String ACTION_HEADSET_STATE = "com.google.glass.action.HEADSET_STATE";
  /** Sticky. Extras: {@link #EXTRA_STATE} (0 no call, 1 in call), {@link #EXTRA_CALLER_ID}. */
  public static final String ACTION_CALL_STATE = "com.google.glass.action.CALL_STATE";
  /**
   * Sticky. Extras: {@link #EXTRA_STATE} (the HFP callsetup value: 0 none, 1 incoming, 2 outgoing,
   * 3 alerting), {@link #EXTRA_PLAY_LOCAL_RINGTONE}.
   */
  public static final String ACTION_CALL_SETUP_STATE = "com.google.glass.action.CALL_SETUP_STATE";
  /** Sticky until cleared. Extra: {@link #EXTRA_CALLER_ID}. */
  public static final String ACTION_CALLER_ID = "com.google.glass.action.CALLER_ID";
  /** The phone rings. No extras. */
  public static final String ACTION_RING = "com.google.glass.action.RING";
  /** The phone reported an error. Extra: {@link #EXTRA_ERROR_CODE}. */
  public static final String ACTION_HEADSET_ERROR = "com.google.glass.action.HEADSET_ERROR";

  public static final String EXTRA_STATE = "com.google.glass.extra.STATE";
  public static final String EXTRA_CALLER_ID = "com.google.glass.extra.CALLER_ID";
  public static final String EXTRA_PLAY_LOCAL_RINGTONE =
      "com.google.glass.extra.PLAY_LOCAL_RINGTONE";
  public static final String EXTRA_ERROR_CODE = "com.google.glass.extra.ERROR_CODE";

  private BluetoothHeadset() {
  }

  public static void broadcastHeadsetState(Context context, int state, BluetoothDevice device) {
    Intent intent = new Intent(ACTION_HEADSET_STATE);
    intent.putExtra(EXTRA_STATE, state);
    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    context.sendStickyBroadcast(intent);
  }

  public static void broadcastCallState(Context context, int state, String callerId) {
    Intent intent = new Intent(ACTION_CALL_STATE);
    intent.putExtra(EXTRA_STATE, state);
    intent.putExtra(EXTRA_CALLER_ID, callerId);
    context.sendStickyBroadcast(intent);
  }

  public static void broadcastCallSetupState(Context context, int state,
      boolean playLocalRingtone) {
    Intent intent = new Intent(ACTION_CALL_SETUP_STATE);
    intent.putExtra(EXTRA_STATE, state);
    intent.putExtra(EXTRA_PLAY_LOCAL_RINGTONE, playLocalRingtone);
    context.sendStickyBroadcast(intent);
  }

  public static void broadcastCallerId(Context context, String callerId) {
    Intent intent = new Intent(ACTION_CALLER_ID);
    intent.putExtra(EXTRA_CALLER_ID, callerId);
    context.sendStickyBroadcast(intent);
  }

  /** Removes the sticky caller id, so later readers find none. */
  public static void clearCallerId(Context context) {
    context.removeStickyBroadcast(new Intent(ACTION_CALLER_ID));
  }

  public static void broadcastRing(Context context) {
    context.sendBroadcast(new Intent(ACTION_RING));
  }

  public static void broadcastError(Context context, int errorCode) {
    Intent intent = new Intent(ACTION_HEADSET_ERROR);
    intent.putExtra(EXTRA_ERROR_CODE, errorCode);
    context.sendBroadcast(intent);
  }

  /** The last headset state sent, or 0 (disconnected) if none. */
  public static int getHeadsetState(Context context) {
    return getState(context, ACTION_HEADSET_STATE);
  }

  /** True if the last call state sent is 1 (a call is active). */
  public static boolean isInCall(Context context) {
    return getState(context, ACTION_CALL_STATE) == 1;
  }

  /** The last call setup state sent, or 0 (none) if none. */
  public static int getCallSetupState(Context context) {
    return getState(context, ACTION_CALL_SETUP_STATE);
  }

  private static int getState(Context context, String action) {
    Intent sticky = context.registerReceiver(null, new IntentFilter(action));
    return sticky == null ? 0 : sticky.getIntExtra(EXTRA_STATE, 0);
  }
}
