package com.google.glass.bluetooth.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.google.glass.app.GlassActivity;
import com.google.glass.bluetooth.R;
import com.google.glass.hidden.HiddenBluetoothDevice;
import com.google.glass.input.InputListener;
import com.google.glass.input.SwipeDirection;
import com.google.glass.logging.UserEventAction;
import com.google.glass.logging.UserEventHelper;
import com.google.glass.sound.SoundManager;
import com.google.glass.util.PowerHelper;
import com.google.glass.util.SafeBroadcastReceiver;
import com.google.glass.widget.MessageDialog;
import com.google.glass.widget.TypophileTextView;

/**
 * Provides the UI components required to complete Bluetooth pairing.
 * To alter the timeout of the pairing process, update the PAIRING_TIMEOUT_MS value below.
 */
public class BluetoothPairingConfirmationActivity extends GlassActivity {
  private static final String TAG = BluetoothPairingConfirmationActivity.class.getSimpleName();
  private static final long PAIRING_TIMEOUT_MS = 60000;
  private static final String EXTRA_TEST_DEVICE_NAME = "com.google.glass.TEST_DEVICE_NAME";

  private int passKey;
  private int pairingVariant;
  private BluetoothDevice device;
  private Handler handler;
  private PowerHelper powerHelper;
  private UserEventHelper userEventHelper;
  private String deviceName;
  private MessageDialog currentDialog;

  /**
   * This is posted only after the user confirms. A bond change of the device, a matching cancel,
   * or onPause removes it.
   */
  private final Runnable timeoutRunnable =
      new Runnable() {
        @Override
        public void run() {
          Log.w(getTag(), "Bluetooth pairing timed out, exiting.");
          showPairingFailedDialog();
        }
      };

  private final MessageDialog.Listener dismissListener =
      new MessageDialog.SimpleListener() {
        @Override
        public void onDone() {
          finish();
        }
      };

  private final SafeBroadcastReceiver pairingReceiver =
      new SafeBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // Only bond changes of the device being paired are handled, so none are after
          // cancelPairing() clears it, or in the UI-only test launch.
          if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && device != null
              && device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
            // We've entered some state following a pairing request. Clear the timeout callback.
            handler.removeCallbacks(timeoutRunnable);

            // Regardless of the earlier state, if we're now bonded, we're done.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            // If EXTRA_BOND_STATE is missing, state is Integer.MIN_VALUE, which matches neither
            // branch below, so the event is only logged.
            if (state == BluetoothDevice.BOND_BONDED) {
              Log.d(getTag(), "Bonded successfully.");
              showPairedDialog();
              userEventHelper.log(UserEventAction.CONNECTIVITY_BT_PAIRED);
            } else if (state == BluetoothDevice.BOND_NONE) {
              // Bonding failed, so the pairing is over.
              Log.d(getTag(), "Bonding failed.");
              showPairingFailedDialog();
            } else {
              Log.d(getTag(), "Unhandled bond state change: " + state + ", for " + deviceName);
            }
          } else if ("android.bluetooth.device.action.PAIRING_CANCEL".equals(action) && device != null) {
            // Pairing was cancelled; stop the timeout from triggering.
            handler.removeCallbacks(timeoutRunnable);

            // This branch runs only while device is set. After cancelPairing() clears it, or in
            // the UI-only test launch, cancellations are ignored.
            BluetoothDevice canceledDevice =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only react to cancellations for the device being paired, or ones that name no device.
            if (canceledDevice == null || canceledDevice.equals(device)) {
              // A cancel that names no device still ends in the failure dialog, but there is no
              // device whose bond could be removed.
              if (canceledDevice != null) {
                HiddenBluetoothDevice.removeBond(canceledDevice);
                Log.d(getTag(), "Pairing was cancelled for: " + canceledDevice.getAddress());
                userEventHelper.log(UserEventAction.CONNECTIVITY_BT_PAIRING_REMOTE_CANCEL);
              }
              showPairingFailedDialog();
            }
          }
        }

        @Override
        protected String getTag() {
          return TAG + "/pairingReceiver";
        }
      };

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewStub btDeviceViewStub = (ViewStub) findViewById(R.id.bluetooth_device_stub);
    btDeviceViewStub.inflate();
    handler = new Handler();
    powerHelper = new PowerHelper(this);
    userEventHelper = new UserEventHelper(this);
  }

  @Override
  protected int provideContentView() {
    return R.layout.bluetooth_pairing_confirmation;
  }

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter("android.bluetooth.device.action.PAIRING_CANCEL");
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    // The receiver is registered only while resumed, so bond and cancel broadcasts that arrive
    // while paused are not seen.
    pairingReceiver.register(this, filter);
    // On every resume, device, passKey and pairingVariant are re-read from the launching intent.
    updateUi(getIntent());
  }

  @Override
  protected void onPause() {
    pairingReceiver.unregister(this);
    // Ensure all queued notifications will be ignored now that the user has left the activity.
    handler.removeCallbacksAndMessages(null);
    super.onPause();
  }

  private void updateUi(Intent intent) {
    // Ensure we have a working screen when our confirmation is shown.
    powerHelper.wakeUp();

    // Make the contents visible now that wakeup has been called.
    getContentView().setVisibility(View.VISIBLE);

    ImageView iconView = (ImageView) findViewById(R.id.bluetooth_icon);
    TypophileTextView nameView = (TypophileTextView) findViewById(R.id.bt_device_name);
    TypophileTextView tetheredView = (TypophileTextView) findViewById(R.id.bt_tethered_state);
    TypophileTextView companionView = (TypophileTextView) findViewById(R.id.bt_companion_state);
    TypophileTextView pairingView = (TypophileTextView) findViewById(R.id.bt_pairing_details);
    TypophileTextView headsetConnectionView =
        (TypophileTextView) findViewById(R.id.bt_headset_connection_state);

    iconView.setVisibility(View.VISIBLE);
    nameView.setVisibility(View.VISIBLE);
    headsetConnectionView.setVisibility(View.VISIBLE);
    pairingView.setVisibility(View.VISIBLE);

    tetheredView.setVisibility(View.GONE);
    companionView.setVisibility(View.GONE);

    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    // If the key is missing, Integer.MIN_VALUE is kept and is shown as-is in the confirmation
    // text.
    passKey = intent.getIntExtra(BluetoothPairingReceiver.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
    // A missing variant falls back to passkey confirmation, the same default the receiver uses.
    pairingVariant =
        intent.getIntExtra(
            BluetoothPairingReceiver.EXTRA_PAIRING_VARIANT,
            BluetoothPairingReceiver.PAIRING_VARIANT_PASSKEY_CONFIRMATION);

    // Outside this test path, device must be present, because its name is read below.
    if (intent.hasExtra(EXTRA_TEST_DEVICE_NAME)) {
      // Tests set this instead of using the real device.
      deviceName = intent.getStringExtra(EXTRA_TEST_DEVICE_NAME);
    } else {
      // A null or empty remote name is replaced by the placeholder string.
      deviceName =
          TextUtils.isEmpty(device.getName())
              ? getString(R.string.bluetooth_empty_name)
              : device.getName();
    }

    nameView.setText(deviceName);
    iconView.setImageResource(R.drawable.ic_phone_on);

    headsetConnectionView.setText(R.string.bluetooth_pair);
    headsetConnectionView.setTextColor(getResources().getColor(R.color.state_green));

    pairingView.setText(getString(R.string.bluetooth_pair_confirm, passKey));
  }

  // START code to handle input events

  /** Cancel pairing and dismiss the activity. */
  @Override
  public boolean onDismiss(InputListener.DismissAction dismissAction) {
    Log.d(getTag(), "onDismiss");
    cancelPairing();
    return true;
  }

  private void cancelPairing() {
    if (device != null) {
      Log.d(getTag(), "Cancelling pairing.");
      userEventHelper.log(UserEventAction.CONNECTIVITY_BT_PAIRING_LOCAL_CANCEL);
      // The pending request is refused first, then any bond that was formed is removed.
      HiddenBluetoothDevice.cancelPairingUserInput(device);
      HiddenBluetoothDevice.removeBond(device);
      // With device cleared, later cancel broadcasts are ignored and a repeated confirm does
      // nothing.
      device = null;
    } else {
      Log.d(getTag(), "Skipping actual Bluetooth operation, since this is a test.");
    }
    finish();
  }

  @Override
  public boolean onConfirm() {
    Log.d(getTag(), "onConfirm");
    startPairingSequence();
    return true;
  }

  @Override
  public boolean onPrepareSwipe(
      int fingerCount,
      float accumulatorX,
      float accumulatorY,
      float velocityX,
      float velocityY,
      int numSwipesX,
      int numSwipesY) {
    return true;
  }

  @Override
  public boolean onSwipe(int fingerCount, SwipeDirection direction) {
    return false;
  }

  @Override
  public boolean onSwipeCanceled(int fingerCount) {
    return false;
  }

  @Override
  public boolean shouldAllowCameraButton() {
    return false;
  }

  // END code to handle input events

  private void startPairingSequence() {
    // currentDialog is set only once a request has been sent, so a second confirm while a dialog
    // exists is ignored.
    if (currentDialog != null) {
      // Avoid resubmitting the pairing request.
      return;
    }

    if (device == null) {
      // "device" will be null if we're only testing the UI.
      return;
    }

    switch (pairingVariant) {
      case BluetoothPairingReceiver.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
      case BluetoothPairingReceiver.PAIRING_VARIANT_CONSENT:
        {
          // Confirm the pairing, then wait for the bond state to change or for the timeout.
          Log.d(getTag(), "Setting pairing confirmation.");
          HiddenBluetoothDevice.setPairingConfirmation(device, /* confirm= */ true);
          String message = getResources().getString(R.string.bluetooth_pairing);
          showPairingInProgressDialog(message);
          // The 60 s timeout starts at confirmation, not when the activity opens.
          handler.postDelayed(timeoutRunnable, PAIRING_TIMEOUT_MS);
          break;
        }
      case BluetoothPairingReceiver.PAIRING_VARIANT_DISPLAY_PIN:
        {
          Log.d(getTag(), "Waiting for pairing pin to arrive.");
          // The key is zero-padded to four digits: 42 becomes "0042", and 123456 keeps all six
          // digits.
          String pin = String.format("%04d", passKey);
          byte[] bytePin = HiddenBluetoothDevice.convertPinToBytes(device, pin);
          HiddenBluetoothDevice.setPin(device, bytePin);
          // The same digits are shown so the user can type them on the remote device.
          String message = "Type " + pin + " + Enter";
          showPairingInProgressDialog(message);
          handler.postDelayed(timeoutRunnable, PAIRING_TIMEOUT_MS);
          break;
        }
      // This can only run if the intent was built outside BluetoothPairingReceiver, which forwards
      // only the three variants above.
      default:
        // The pairing receiver only forwards supported variants.
        Log.w(getTag(), "Unsupported Bluetooth pairing variant: " + pairingVariant);
        finish();
    }
  }

  private void closeActiveDialog() {
    if (currentDialog != null && currentDialog.isShowing()) {
      // The listener is detached before dismissing, so replacing a dialog does not reach
      // dismissListener and finish the activity.
      currentDialog.setListener(null);
      currentDialog.dismiss();
      currentDialog = null;
    }
  }

  private void showPairingInProgressDialog(String message) {
    closeActiveDialog();
    currentDialog =
        new MessageDialog.Builder(this)
            .setAutoHide(false)
            .setShowProgress(true)
            .setMessage(message)
            .setIcon(R.drawable.ic_bluetooth_medium)
            .setKeepScreenOn(true)
            .setListener(dismissListener)
            .build();
    // The confirmation view is hidden behind the dialog. updateUi() makes it visible again on the
    // next resume.
    getContentView().setVisibility(View.GONE);
    currentDialog.show();
  }

  private void showPairingFailedDialog() {
    closeActiveDialog();
    currentDialog =
        new MessageDialog.Builder(this)
            .setExpanded(true)
            .setSound(SoundManager.SoundId.ERROR, getSoundManager())
            .setMessage(R.string.bluetooth_failed)
            .setIcon(R.drawable.ic_warning_large)
            .setListener(dismissListener)
            .build();
    getContentView().setVisibility(View.GONE);
    currentDialog.show();
  }

  private void showPairedDialog() {
    closeActiveDialog();
    currentDialog =
        new MessageDialog.Builder(this)
            .setExpanded(true)
            .setSound(SoundManager.SoundId.SUCCESS, getSoundManager())
            .setMessage(R.string.bluetooth_paired)
            .setSecondaryMessage(getString(R.string.bluetooth_paired_with, deviceName))
            .setIcon(R.drawable.ic_done_large)
            .setListener(dismissListener)
            .build();
    getContentView().setVisibility(View.GONE);
    currentDialog.show();
  }
}
