package com.google.glass.bluetooth.identity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.google.glass.bluetooth.BluetoothAdapterState;
import com.google.glass.bluetooth.headset.Util;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * Class to manage the Glass Identity profile (GIP). Provides methods to expose the
 * advertisement of the GIP and listen for connections.
 */
public class GlassIdentityProfile implements BluetoothAdapterState.Listener, Closeable {

  /**
   * Tag for log lines and for every line written by dump().
   */
  private static final String TAG = GlassIdentityProfile.class.getSimpleName();
  private static final int CHANNEL = 14;

  private BluetoothAdapterState adapterState;
  private BluetoothServerSocket listenSocket;
  private Thread listenThread;
  private int numConnections;
  private int numFailures;

  /**
   * Registers for Bluetooth adapter state changes; the listen socket is opened once the
   * adapter is enabled.
   */
  public GlassIdentityProfile(Context context) {
    Util.close(listenSocket, TAG, "listenSocket");
    adapterState = new BluetoothAdapterState(context);
    adapterState.addListener(this);
  }

  /**
   * Stops listening for adapter state changes and closes the listen socket.
   */
  @Override
  public void close() {
    Log.d(TAG, "Service destroyed; closing listen socket and unregistering from SDP.");
    adapterState.removeListener(this);
    cleanUp();
  }

  /**
   * Triggered when the Bluetooth adapter is enabled.
   * The listening thread is created on this callback, which simply accepts any
   * connections and closes them immediately.
   */
  @Override
  @SneakyThrows
  public void onBluetoothAdapterEnabled() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Registers a service record under this name and UUID and needs no authenticated link.
    // @SneakyThrows lets an IOException from this call escape the adapter callback unchecked.
    listenSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(
        "Glass Identity", // Human-readable name, the same as used for SDP
        UUID.fromString("f96647cf-7f25-4277-843d-f407b4192f8b")); // UUID for the GIP
    if (listenSocket == null) {
      Log.e(TAG, "Unable to bring up a Bluetooth server socket for the identity service.");
    } else {
      Log.d(TAG, "Listening for incoming connections.");
      listenThread =
          new Thread(
              new Runnable() {
                @Override
                public void run() {
                  // The loop ends only when accept() throws. Closing listenSocket in cleanUp()
                  // makes the blocked accept() fail, and that is how this thread is stopped.
                  while (true) {
                    BluetoothSocket connectedSocket = null;
                    try {
                      connectedSocket = listenSocket.accept();
                      Log.d(TAG, "Connected to bluetooth device: " + connectedSocket.getRemoteDevice());
                      // No data is exchanged. The peer only learns that the service accepts
                      // connections.
                      connectedSocket.close();
                      numConnections++;
                    } catch (IOException e) {
                      // Every exit from the loop passes through here, so the normal shutdown in
                      // cleanUp() also adds one failure.
                      numFailures++;
                      Log.d(TAG, "Unable to accept socket: ", e);
                      return;
                    }
                  }
                }
              }, "GlassIdentityListenThread");
      listenThread.start();
    }
  }

  /**
   * When the Bluetooth adapter is disabled, the listen socket is closed and the
   * listening thread is joined.
   */
  @Override
  public void onBluetoothAdapterDisabled() {
    Log.d(TAG, "Adapter disabled; closing listen socket and unregistering from SDP.");
    cleanUp();
  }

  private void cleanUp() {
    // The socket must be closed before the join. Otherwise the thread stays blocked in accept()
    // and the join has nothing to wait for.
    Util.close(listenSocket, TAG, "listenSocket");
    Util.join(listenThread, TAG, "listenThread");
    // Clearing the fields makes dump() report the thread as not started, and the next enable opens
    // a fresh socket.
    listenSocket = null;
    listenThread = null;
  }

  /**
   * Writes the state of the listening thread and connection counters.
   */
  public void dump(PrintWriter writer) {
    writer.printf(TAG + " Thread started: %b\n", listenThread != null);
    writer.printf(TAG + " Thread alive: %b\n", listenThread != null && listenThread.isAlive());
    writer.printf(TAG + " Connections: %d, Failures: %d\n", numConnections, numFailures);
  }
}
