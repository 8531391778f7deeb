/*
 * Handles Bluetooth pairing-request broadcasts and hands supported ones to
 * BluetoothPairingConfirmationActivity. onReceive drops every request while the pairing-disabled
 * system property is true. Otherwise it reads the device, pass key and variant from the intent and
 * passes on only the passkey-confirmation, consent and display-PIN variants.
 * showPairingConfirmation then either refuses the pairing while device setup is unfinished, or
 * announces the ongoing pairing and launches the activity with the same three extras. The public
 * key and variant constants are the ones the activity reads back.
 */
package com.google.glass.bluetooth.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.glass.hidden.HiddenBluetoothDevice;
import com.google.glass.hidden.HiddenSystemProperties;
import com.google.glass.util.SetupHelper;

/**
 * This receiver intercepts Bluetooth pairing requests and launches a confirmation dialog,
 * enabling the user to perform an action to enable pairing to continue.
 */
public class BluetoothPairingReceiver extends BroadcastReceiver {

  private static final String TAG = BluetoothPairingReceiver.class.getSimpleName();
  public static final String ACTION_PAIRING_REQUEST =
      "android.bluetooth.device.action.PAIRING_REQUEST";
  public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
  public static final String EXTRA_PAIRING_KEY = "android.bluetooth.device.extra.PAIRING_KEY";
  /**
   * Values 2 and 3 both make the activity send a pairing confirmation. Value 5 makes it set the
   * pass key as a zero-padded four-digit PIN, so a key of 42 becomes "0042".
   */
  public static final int PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2;
  public static final int PAIRING_VARIANT_CONSENT = 3;
  public static final int PAIRING_VARIANT_DISPLAY_PIN = 5;

  @Override
  public void onReceive(final Context context, final Intent intent) {
    Log.d(TAG, "Received intent: " + intent);
    if (ACTION_PAIRING_REQUEST.equals(intent.getAction())) {

      // Pairing can be disabled through a system property.
      if (HiddenSystemProperties.getBoolean("glass.bt_pair_disabled", false)) {
        Log.w(TAG, "Bluetooth pairing intent received, but glass.bluetooth_pairing_disabled set.");
        return;
      }

      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      // A missing key falls back to BluetoothDevice.ERROR and is still forwarded unchanged.
      int passKey =
          intent.getIntExtra(
              EXTRA_PAIRING_KEY, BluetoothDevice.ERROR);
      // A request with no variant extra is treated as passkey confirmation, so it is still
      // forwarded.
      int pairingVariant =
          intent.getIntExtra(
              EXTRA_PAIRING_VARIANT, PAIRING_VARIANT_PASSKEY_CONFIRMATION);

      Log.d(
          TAG,
          "Received Bluetooth pairing request from "
              + device.getName()
              + " ["
              + device.getAddress()
              + "], with pairing variant: "
              + pairingVariant);

      // Only the supported variants are forwarded to the confirmation activity.
      switch (pairingVariant) {
        case PAIRING_VARIANT_PASSKEY_CONFIRMATION:
        case PAIRING_VARIANT_CONSENT:
        case PAIRING_VARIANT_DISPLAY_PIN:
          showPairingConfirmation(context, device, passKey, pairingVariant);
          break;
        default:
          Log.w(TAG, "Unsupported Bluetooth pairing variant: " + pairingVariant);
      }
    } else {
      Log.d(TAG, "Ignoring unhandled intent: " + intent);
    }
  }

  private void showPairingConfirmation(
      Context context, BluetoothDevice device, int passKey, int pairingVariant) {
    // Before setup finishes, the pairing is refused: pending user input is cancelled, any bond is
    // removed, and no activity is started.
    if (!SetupHelper.wasSetupFinished(context)) {
      Log.w(TAG, "Bluetooth pairing intent received but device is not set up yet");
      // Cancel the current pairing sequence.
      if (device != null) {
        HiddenBluetoothDevice.cancelPairingUserInput(device);
        HiddenBluetoothDevice.removeBond(device);
      }
    } else {
      // Broadcast to notify the system that we're in the middle of pairing.
      context.sendBroadcast(new Intent("com.google.glass.bluetooth.PAIRING_ONGOING"));
      // Launch the activity to attempt pairing.
      Intent intent = new Intent(context, BluetoothPairingConfirmationActivity.class);
      intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
      intent.putExtra(EXTRA_PAIRING_KEY, passKey);
      intent.putExtra(EXTRA_PAIRING_VARIANT, pairingVariant);
      intent.setAction(ACTION_PAIRING_REQUEST);
      // Required because the receiver's context is not an activity, so the launch has to start a
      // new task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }
}
