/*
 * Makes close() on a server socket end a thread blocked in accept() by remembering the accepting
 * thread and interrupting it once the closed flag is set; accept then reports the close as an
 * IOException instead of returning.
 */
package com.google.glass.bluetooth.shadows;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;

/**
 * As on a device, close() ends a thread blocked in accept(): Robolectric's own shadow leaves it
 * blocked.
 */
@Implements(BluetoothServerSocket.class)
public class ClosingBluetoothServerSocketShadow extends ShadowBluetoothServerSocket {
  /**
   * Volatile because the accepting thread writes it and the closing thread reads it.
   */
  private volatile Thread acceptingThread;
  private volatile boolean closed;

  @Implementation
  @Override
  protected BluetoothSocket accept(int timeout) throws IOException {
    acceptingThread = Thread.currentThread();
    try {
      // A socket closed before accept begins fails at once instead of waiting.
      if (closed) {
        throw new IOException("socket closed");
      }
      BluetoothSocket socket = super.accept(timeout);
      // Whatever super.accept returns after the close, including null, is reported as a closed
      // socket.
      if (closed || socket == null) {
        throw new IOException("socket closed");
      }
      return socket;
    } finally {
      // Cleared on every exit so a later close does not interrupt a thread that has left accept.
      acceptingThread = null;
    }
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    // Set before the interrupt so the woken thread sees the close when it checks the flag.
    closed = true;
    super.close();
    Thread thread = acceptingThread;
    if (thread != null) {
      thread.interrupt();
    }
  }
}
