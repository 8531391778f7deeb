package com.google.glass.bluetooth.companion;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;
import com.google.glass.companion.BluetoothAdapterWrapper;
import com.google.glass.companion.BluetoothDeviceWrapper;
import com.google.glass.util.Assert;

/**
 * A helper to restore a recently dropped connection between Glass and the Android Companion
 * device, using the last connected device address persisted in shared preferences.
 *
 * <ol>
 * <li>Call the {@link #init()} method to load the last connected device address.
 * <li>Call {@link #onCompanionConnected} and {@link #onCompanionDisconnected} whenever such event
 *     occurs.
 * <li>Call {@link #ping} to ping the last connected device while not connected.
 * <li>Call {@link #recover} to ping the last connected device among the bonded devices.
 * </ol>
 */
public class ConnectionRestorer {

  @VisibleForTesting public static final String PREFERENCE_NAME = "COMPANION_SERVICE_DATA";
  @VisibleForTesting public static final String LAST_CONNECTED_DEVICE_ADDRESS =
      "LAST_CONNECTED_DEVICE_ADDRESS";
  private static final String TAG = ConnectionRestorer.class.getSimpleName();

  /**
   * Volatile because setPingRequestForTesting() replaces the requester without taking the lock.
   */
  private volatile boolean isConnected;
  private volatile PingRequester requester;

  private String lastDeviceAddress;
  private BluetoothDeviceWrapper lastConnectedDevice;

  private final Context context;
  private final BluetoothAdapterWrapper adapterWrapper;

  public ConnectionRestorer(Context context) {
    this.context = context;
    requester = new PingRequester(context);
    adapterWrapper = BluetoothAdapterWrapper.getBluetoothAdapterWrapper();
  }

  public synchronized void init() {
    AsyncTask.execute(new Runnable() {

      @Override
      public void run() {
        // Extract last connected bluetooth device address.
        final String lastDeviceAddressValue =
            context
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getString(LAST_CONNECTED_DEVICE_ADDRESS, null);

        // Only adopt the stored address if nothing has set one while the read ran off-thread, so a
        // connection that arrived first is not replaced by an older saved address.
        synchronized (ConnectionRestorer.this) {
          if (lastDeviceAddress == null && lastDeviceAddressValue != null) {
            lastDeviceAddress = lastDeviceAddressValue;
            recover();
          }
        }
      }
    });
  }

  /**
   * Pings the previously connected device at once if it is among the bonded devices, Bluetooth is
   * enabled and no device has been remembered as connected yet.
   */
  public synchronized void recover() {
    if (lastDeviceAddress == null) {
      return;
    }

    // Set once a device has connected or been pinged here, so repeated calls never ping a second
    // time.
    if (lastConnectedDevice != null) {
      return;
    }

    if (!adapterWrapper.isBluetoothEnabled()) {
      return;
    }

    // Look for lastDeviceAddress among paired devices.
    for (BluetoothDeviceWrapper deviceWrapper : adapterWrapper.getBondedDeviceWrappers()) {
      if (deviceWrapper.getAddress().equals(lastDeviceAddress)) {
        requester.ping(deviceWrapper, PingRequester.PingDelay.AT_ONCE);
        // Remembering the device gives ping() and onCompanionDisconnected() a target and stops
        // further recovery attempts.
        lastConnectedDevice = deviceWrapper;
        break;
      }
    }
  }

  /**
   * Called when {@link BluetoothDeviceWrapper} connection is established.
   *
   * @param foundDevice connected {@link BluetoothDeviceWrapper}.
   */
  public synchronized void onCompanionConnected(BluetoothDeviceWrapper foundDevice) {
    // Persist found device address for future use.
    if (!foundDevice.getAddress().equals(lastDeviceAddress)) {
      // Written only when the address changes; commit() writes synchronously while this object's
      // lock is held.
      context
          .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
          .edit()
          .putString(LAST_CONNECTED_DEVICE_ADDRESS, foundDevice.getAddress())
          .commit();

      Log.v(TAG, "Saving last connected device address : " + foundDevice.getAddress());
    }

    // Don't ping while the connection is established.
    lastConnectedDevice = foundDevice;
    lastDeviceAddress = lastConnectedDevice.getAddress();
    requester.stopPing();
    isConnected = true;
  }

  /**
   * Called when {@link BluetoothDeviceWrapper} disconnects. Pings the last connected device with a
   * short delay if Bluetooth is enabled.
   */
  public synchronized void onCompanionDisconnected() {
    isConnected = false;
    if (adapterWrapper.isBluetoothEnabled()) {
      requester.ping(lastConnectedDevice, PingRequester.PingDelay.SHORT);
    }
  }

  /**
   * Pings the last connected device at once if it is not connected and Bluetooth is enabled.
   */
  public synchronized void ping() {
    // Before any connection or successful recovery there is no device to ping, so nothing happens.
    if (!isConnected && adapterWrapper.isBluetoothEnabled() && lastConnectedDevice != null) {
      requester.ping(lastConnectedDevice, PingRequester.PingDelay.AT_ONCE);
    }
  }

  public void setPingRequestForTesting(PingRequester pingRequester) {
    // Swapping the requester is allowed only when running under test.
    Assert.assertIsTest();
    requester = pingRequester;
  }
}
