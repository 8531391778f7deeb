/*
 * Ties the hands-free service to the Bluetooth adapter's power state. Each time the adapter turns
 * on, a new HandsFree is built and starts listening, and each time it turns off, the current one
 * is closed and dropped. close() does the same stop and also stops listening to adapter changes.
 */
package com.google.glass.bluetooth.headset;

import android.util.Log;

import com.google.glass.bluetooth.BluetoothAdapterState;
import com.google.glass.bluetooth.BluetoothHeadset;
import com.google.glass.bluetooth.GlassBluetoothService;
import com.google.glass.util.BuildHelper;

import java.io.Closeable;
import java.io.PrintWriter;

public class HandsFreeProfile implements BluetoothAdapterState.Listener, Closeable {

  /**
   * True on any build that is not a user build.
   */
  public static final boolean DEBUG = !BuildHelper.isUser();
  private static final String TAG = HandsFreeProfile.class.getSimpleName();

  private final GlassBluetoothService glassBluetoothService;
  BluetoothAdapterState adapterState;
  private HandsFree handsFree;

  // Counter for how many times we've started the service.
  private int startCount;

  public HandsFreeProfile(GlassBluetoothService bt) {
    this.glassBluetoothService = bt;
    adapterState = new BluetoothAdapterState(bt);
    adapterState.addListener(this);
  }

  @Override
  public void close() {
    stop();
    adapterState.removeListener(this);
  }

  /*************************************
   * BluetoothAdapterState.Listener
   *************************************/

  @Override
  public void onBluetoothAdapterEnabled() {
    start();
  }

  @Override
  public void onBluetoothAdapterDisabled() {
    stop();
  }

  private void start() {
    Log.d(TAG, "Bluetooth adapter is enabled, starting HandsFreeProfile.");
    // start() expects the previous HandsFree to have been stopped; this is only checked when
    // assertions are enabled.
    assert handsFree == null;

    Log.d(TAG, "Bringing up RFCOMM socket.");
    handsFree = new HandsFree(glassBluetoothService);
    handsFree.listen();
    startCount++;
  }

  private void stop() {
    Util.close(handsFree, TAG, "handsFree");
    // Dropping the closed instance means the next adapter-enabled event builds a fresh HandsFree
    // instead of reusing a closed one.
    handsFree = null;
  }

  /**
   * Dumps HandsFreeProfile state.
   */
  public void dump(PrintWriter writer) {
    // The start count here is kept per profile and adds up across restarts of the adapter.
    writer.printf("%s Headset service started %d times.\n", TAG, startCount);
    writer.println(TAG + "  .handsFree = " + handsFree);
    writer.println(TAG + " Headset state: "
        + BluetoothHeadset.getHeadsetState(glassBluetoothService));
    writer.println(TAG + " Call state: "
        + (BluetoothHeadset.isInCall(glassBluetoothService) ? "in call " : "not in call"));
    writer.println(TAG + " Call setup state: "
        + BluetoothHeadset.getCallSetupState(glassBluetoothService));

    if (null != handsFree) {
      handsFree.dump(writer);
    }
  }
}
