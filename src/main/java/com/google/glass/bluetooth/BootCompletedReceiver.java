/*
 * On each broadcast it receives, it writes Wi-Fi as the system network preference and then starts
 * GlassBluetoothService.
 */
package com.google.glass.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;

/**
 * Starts {@link GlassBluetoothService} on boot.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
  private static final String TAG = BootCompletedReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent unused) {
    // Runs before the service starts, so the preference is already stored when the Bluetooth
    // components are created.
    setNetworkPreference(context, ConnectivityManager.TYPE_WIFI);
    Log.d(TAG, "Boot completed, starting Bluetooth service.");
    // If the service is already running, this only delivers another onStartCommand call.
    context.startService(new Intent(context, GlassBluetoothService.class));
  }

  /**
   * Set the preference of which network to use.
   */
  @VisibleForTesting
  void setNetworkPreference(Context context, int type) {
    Settings.Secure.putInt(
        context.getContentResolver(), 
        Settings.Secure.NETWORK_PREFERENCE, 
        type
    );
  }
}
