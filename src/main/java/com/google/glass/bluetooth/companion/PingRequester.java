package com.google.glass.bluetooth.companion;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.glass.companion.BluetoothDeviceWrapper;

/**
 * Pings a paired device over Bluetooth so that its companion app notices Glass and connects back.
 * The ping is a service discovery (SDP) query. At most one ping is pending: a new one replaces it.
 */
public class PingRequester {

  private static final String TAG = PingRequester.class.getSimpleName();

  /** How long to wait before pinging. */
  public enum PingDelay {
    AT_ONCE(0L),
    SHORT(5000L);

    private final long millis;

    private PingDelay(long millis) {
      this.millis = millis;
    }
  }

  private final Handler handler;
  private BluetoothDeviceWrapper pendingDevice;

  private final Runnable pingRunnable = new Runnable() {
    @Override
    public void run() {
      BluetoothDeviceWrapper deviceWrapper;
      synchronized (PingRequester.this) {
        deviceWrapper = pendingDevice;
        pendingDevice = null;
      }
      if (deviceWrapper != null) {
        sendPing(deviceWrapper);
      }
    }
  };

  public PingRequester(Context context) {
    handler = new Handler(context.getMainLooper());
  }

  /**
   * Pings the device after the delay, replacing any pending ping. A null device is ignored.
   */
  public synchronized void ping(BluetoothDeviceWrapper deviceWrapper, PingDelay delay) {
    if (deviceWrapper == null) {
      return;
    }
    handler.removeCallbacks(pingRunnable);
    pendingDevice = deviceWrapper;
    handler.postDelayed(pingRunnable, delay.millis);
  }

  /** Cancels the pending ping, if any. */
  public synchronized void stopPing() {
    handler.removeCallbacks(pingRunnable);
    pendingDevice = null;
  }

  private void sendPing(BluetoothDeviceWrapper deviceWrapper) {
    BluetoothDevice device = deviceWrapper.getDevice();
    if (device == null) {
      return;
    }
    Log.d(TAG, "Pinging " + deviceWrapper.getAddress());
    if (!device.fetchUuidsWithSdp()) {
      Log.w(TAG, "Could not start the SDP query.");
    }
  }
}
