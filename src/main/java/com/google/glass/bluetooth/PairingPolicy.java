/*
 * Keeps at most one phone or NAP device bonded and records its address in shared preferences under
 * "autoTether". Setup waits until Bluetooth is on. Preferences load on a background task, and then
 * the stored or bonded device is chosen. When a new qualifying device bonds, the other qualifying
 * devices are unpaired, the choice is saved and a sticky PAIRED_DEVICE broadcast is sent.
 * Unbonding the chosen device clears all of this. Bonded devices with no known UUIDs are first
 * queried with SDP, and the decision is made when the ACTION_UUID result arrives.
 */
package com.google.glass.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.glass.hidden.HiddenBluetoothDevice;
import com.google.glass.util.BluetoothHelper;
import com.google.glass.util.SafeBroadcastReceiver;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

/**
 * This class maintains a policy that ensures the Glass can only pair to a limited set of devices.
 * 
 * <p>Currently it allows Glass to pair only to one Phone or Personal area networking device at a
 * time.
 */
public class PairingPolicy implements Closeable {

  private static final String TAG = PairingPolicy.class.getSimpleName();
  /**
   * The preference file and key are named after tethering and hold the chosen device's address.
   */
  private static final String PREF_FILE_NAME = "TetheringService";
  private static final String PREF_AUTO_TETHER = "autoTether";

  private final Context context;
  private SharedPreferences preferences;
  private BluetoothAdapter defaultAdapter;
  /**
   * Guards initialize so it runs at most once, even if STATE_ON is received repeatedly.
   */
  private boolean initialized;
  /**
   * The current chosen device, or null if none is chosen.
   */
  private BluetoothDevice singlyPairedDevice;
  /**
   * The device waiting for SDP UUID results. Only one can be tracked, so a second bond before the
   * first result replaces it.
   */
  private BluetoothDevice scanningDevice;

  private final SafeBroadcastReceiver bluetoothStateReceiver = new SafeBroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra reads as ERROR and falls into the default branch.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      switch (state) {
      case BluetoothAdapter.STATE_OFF:
        Log.d(TAG, "Bluetooth OFF");
        break;
      
      case BluetoothAdapter.STATE_TURNING_ON:
        Log.d(TAG, "Bluetooth TURNING ON");
        break;
        
      case BluetoothAdapter.STATE_ON:
        Log.d(TAG, "Bluetooth ON");
        // initialize is idempotent, so this is safe when the constructor has already initialized.
        initialize();
        break;
        
      case BluetoothAdapter.STATE_TURNING_OFF:
        Log.d(TAG, "Bluetooth TURNING OFF");
        break;

      default:
        Log.d(TAG, "Bluetooth state UNKNOWN " + state);
        break;
      }
    }

    @Override
    protected String getTag() {
      return TAG + "/bluetoothStateReceiver";
    }
  };

  private final SafeBroadcastReceiver broadcastReceiver = new SafeBroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "Received " + intent.getAction());
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
        Log.i(TAG, "ACTION_BOND_STATE_CHANGED: " + BluetoothHelper.loggableDevice(device));
        switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
        case BluetoothDevice.BOND_BONDED:
          // Without UUIDs, isSinglyPairableDevice may not recognise the device, so the pairing
          // decision waits for the ACTION_UUID branch below.
          if (device.getUuids() == null) {
            // If we don't have remote services list already, we need to ask for it again.
            scanningDevice = device;
            Log.i(TAG,"scanning newly bonded device: " + BluetoothHelper.loggableDevice(device));
            device.fetchUuidsWithSdp();
          } else {
            afterPairing(device);
          }
          break;

        case BluetoothDevice.BOND_NONE:
          // Unbonding any device other than the chosen one is ignored.
          if (singlyPairedDevice == null) {
            Log.e(TAG, "Notified of unbonding , but we're not currently bonded.");
          } else if (singlyPairedDevice.equals(device)) {
            afterUnpairing();
          }
          break;
        }
      } else if (BluetoothDevice.ACTION_UUID.equals(intent.getAction())) {
        Log.i(TAG, "ACTION_UUID: " + BluetoothHelper.loggableDevice(device));
        if (scanningDevice == null) {
          Log.i(TAG, " we aren't supposed to be scanning...");
        } else {
          Log.i(TAG, " scanning device: " + BluetoothHelper.loggableDevice(scanningDevice));
        }
        
        // Only the result for the tracked device is acted on. It is pairing-checked only if still
        // bonded, and tracking is cleared either way.
        if (scanningDevice != null && scanningDevice.equals(device)) {
          if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            afterPairing(device);
          }
          Log.i(TAG, " reset device scan thing");
          scanningDevice = null;
        }
      }
    }

    @Override
    protected String getTag() {
      return TAG + "/broadcastReceiver";
    }

  };

  public PairingPolicy(Context context) {
    this.context = context;
    initialized = false;
    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    // The receiver is registered before the state is checked, so a transition to ON between the
    // two steps is still delivered.
    bluetoothStateReceiver.register(context, BluetoothAdapter.ACTION_STATE_CHANGED);
    if (defaultAdapter.getState() == BluetoothAdapter.STATE_ON) {
      Log.d(TAG, "Bluetooth is enabled, initializing");
      initialize();
    } else {
      Log.d(TAG, "Bluetooth is disabled, deferring initialization to receiver");
    }
  }

  /**
   * A stored address takes priority over a scan of bonded devices. For example, if the stored
   * address is no longer bonded, the result is null and the bonded devices are not searched.
   */
  private BluetoothDevice deduceSinglyPairedDevice() {
    // See if there is a clearly preferred device
    BluetoothDevice result;
    String prefString = retrieveDeviceAddress();
    if (prefString == null) {
      // Nothing stored, so look among the bonded devices for one that should be used.
      result = searchSinglyPairedDevices();
    } else {
      // Something was preferred. Verify that it is still paired; if it is not,
      // we can't use it.
      result = defaultAdapter.getRemoteDevice(prefString);
      if (result.getBondState() != BluetoothDevice.BOND_BONDED) {
        Log.e(TAG, "Preferred bluetooth device is no longer paired");
        result = null;
      }
    }
    return result;
  }

  /**
   * The flag is set before the task starts, so calls made while it is still loading do nothing.
   * onPostExecute runs on the main thread. The bond receiver is registered only after preferences
   * is assigned, because its handlers reach storeDeviceAddress, which dereferences preferences.
   */
  private void initialize() {
    if (!initialized) {
      initialized = true;
      AsyncTask<Void, Void, SharedPreferences> asyncInit =
          new AsyncTask<Void, Void, SharedPreferences>() {
            @Override
            protected SharedPreferences doInBackground(Void... notUsed) {
              return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            }

            @Override
            protected void onPostExecute(SharedPreferences result) {
              preferences = result;
              Log.d(TAG, "PairingPolicy initialized");
              logDump();
              singlyPairedDevice = deduceSinglyPairedDevice();
              if (singlyPairedDevice != null) {
                afterPairing(singlyPairedDevice);
              } else {
                // Even with no chosen device this unpairs every qualifying device and clears the
                // stored address, broadcasting null.
                afterUnpairing();
              }
              broadcastReceiver.register(context, BluetoothDevice.ACTION_BOND_STATE_CHANGED,
                  BluetoothDevice.ACTION_UUID);
            }
          };
      asyncInit.execute();
    }
  }

  @Override
  public void close() {
    broadcastReceiver.unregister(context);
    bluetoothStateReceiver.unregister(context);
  }

  private String retrieveDeviceAddress() {
    // Requires preferences to be loaded. It returns null when nothing is stored.
    return preferences.getString(PREF_AUTO_TETHER, null);
  }

  /**
   * Stores the address to use in the preference file.
   * 
   * @param address to store, if <code>null</code> removes preference instead
   */
  private void storeDeviceAddress(String address) {
    SharedPreferences.Editor editor = preferences.edit();
    if (address == null) {
      Log.d(TAG, "Removing stored device preference");
      editor.remove(PREF_AUTO_TETHER);
    } else {
      Log.d(TAG, "Storing device address preference: " + address);
      editor.putString(PREF_AUTO_TETHER, address);
    }
    // apply commits in memory at once and writes to disk asynchronously.
    editor.apply();
  }

  private void broadcastDevice(Context context, BluetoothDevice device) {
    Intent intent = new Intent();
    // As a sticky broadcast, the latest device, or null after unpairing, stays available to
    // receivers that register later.
    intent.setAction("com.google.glass.bluetooth.PAIRED_DEVICE");
    intent.putExtra("com.google.glass.bluetooth.EXTRA_DEVICE", device);
    context.sendStickyBroadcast(intent);
  }

  private void afterUnpairing() {
    Log.i(TAG, " unbonded from singly pairable device "
        + BluetoothHelper.loggableDevice(singlyPairedDevice));
    singlyPairedDevice = null;
    // Passing null unpairs every qualifying device, because no device equals null.
    unpairOtherDevices(null);
    broadcastDevice(context, null);
    storeDeviceAddress(null);
  }

  private void afterPairing(BluetoothDevice device) {
    Log.i(TAG, " bonded to: " + BluetoothHelper.loggableDevice(device));
    // Devices that do not qualify leave the current choice, the preference and the other bonds
    // unchanged.
    if (isSinglyPairableDevice(device)) {
      singlyPairedDevice = device;
      unpairOtherDevices(device);
      broadcastDevice(context, device);
      storeDeviceAddress(device.getAddress());
    }
  }

  /**
   * Unpair all singly pairable devices but the passed in one.
   */
  private void unpairOtherDevices(BluetoothDevice exceptDevice) {
    // Devices that do not qualify are never unbonded.
    Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
    for (BluetoothDevice device : pairedDevices) {
      if (device.equals(exceptDevice)) {
        continue;
      }

      boolean deviceIsSinglyPairable = isSinglyPairableDevice(device);
      if (!deviceIsSinglyPairable) {
        continue;
      }

      Log.i(TAG, " unpair from " + BluetoothHelper.loggableDevice(device));
      // Each removal is caught on its own, so one failure does not stop the loop.
      try {
        HiddenBluetoothDevice.removeBond(device);
      } catch (Exception e) {
        Log.e(TAG, "Exception calling BluetoothDevice#removeBond", e);
      }
    }
  }

  /**
   * Returns the first qualifying device in the bonded set's iteration order. Any others are only
   * logged as conflicts and are not unpaired here.
   */
  private BluetoothDevice searchSinglyPairedDevices() {
    BluetoothDevice result = null;
    Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
    for (BluetoothDevice device : pairedDevices) {
      Log.d(TAG, "searchSinglyPairedDevices: paired to " + BluetoothHelper.loggableDevice(device)
          + (!isSinglyPairableDevice(device) ? ", not " : ", ") + "singly pairable");

      if (!isSinglyPairableDevice(device)) {
        continue;
      }

      if (result == null) {
        result = device;
        continue;
      }

      // Keep the first device found and report the conflict.
      Log.e(TAG, "Paired to more than one Phone/NAP: " + BluetoothHelper.loggableDevice(result)
          + " and " + BluetoothHelper.loggableDevice(device));
    }
    return result;
  }

  private boolean isSinglyPairableDevice(BluetoothDevice device) {
    // A device qualifies if BluetoothHelper.isPhone or BluetoothHelper.hasNap accepts it.
    return BluetoothHelper.isPhone(device) || BluetoothHelper.hasNap(device);
  }

  private void logDump() {
    // Builds the dump output in memory so it can go to the log as a single entry.
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    dump(printWriter);
    printWriter.flush();
    Log.d(TAG, stringWriter.toString());

  }

  /**
   * Reads preferences once initialization has completed; before that no stored device is shown.
   */
  public void dump(PrintWriter writer) {
    writer.println("Singly paired device: " + singlyPairedDevice);
    String prefString = preferences == null ? null : retrieveDeviceAddress();
    BluetoothDevice storedDevice = null;
    if (prefString != null) {
      // The stored device is resolved from its address without checking whether it is still
      // bonded.
      storedDevice = defaultAdapter.getRemoteDevice(prefString);
    } 
    writer.println("Stored singly paired device preference: " + storedDevice);

    Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
    for (BluetoothDevice device : pairedDevices) {
      writer.println("  paired to " + BluetoothHelper.loggableDevice(device)
          + (!isSinglyPairableDevice(device) ? ", not " : ", ") + "singly pairable");
    }
  }
}
