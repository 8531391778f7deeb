package com.google.glass.bluetooth.headset;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Accepts connections on a server socket from its own thread, so the main thread never blocks in
 * accept(). Each accepted socket is handed to the listener on the main thread. Accepting goes on
 * until the server socket is closed.
 */
class AsyncBluetoothServerSocket implements Closeable {

  private static final String TAG = AsyncBluetoothServerSocket.class.getSimpleName();

  /** Told of each accepted socket, on the main thread. It owns the socket from then on. */
  public interface Listener {
    void onSocketAccepted(BluetoothSocket socket);
  }

  private final BluetoothServerSocket serverSocket;
  private final Listener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Thread acceptThread;

  /**
   * Starts accepting at once. A null server socket (none could be had) accepts nothing.
   */
  public AsyncBluetoothServerSocket(BluetoothServerSocket serverSocket, Listener listener) {
    this.serverSocket = serverSocket;
    this.listener = listener;
    if (serverSocket == null) {
      Log.e(TAG, "No server socket, not accepting connections.");
      acceptThread = null;
      return;
    }
    acceptThread = new Thread(new Runnable() {
      @Override
      public void run() {
        acceptLoop();
      }
    }, TAG);
    acceptThread.start();
  }

  private void acceptLoop() {
    while (true) {
      final BluetoothSocket socket;
      try {
        socket = serverSocket.accept();
      } catch (IOException e) {
        // Closing the server socket ends accept() this way.
        Log.d(TAG, "Accept ended: " + e.getMessage());
        return;
      }
      if (socket == null) {
        Log.w(TAG, "Accept returned no socket, stopping.");
        return;
      }
      Log.d(TAG, "Accepted a connection.");
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onSocketAccepted(socket);
        }
      });
    }
  }

  /**
   * Closes the server socket and waits for the accepting thread to end. A socket accepted just
   * before may still reach the listener afterwards.
   */
  @Override
  public void close() {
    Util.close(serverSocket, TAG, "serverSocket");
    Util.join(acceptThread, TAG, "acceptThread");
  }
}
