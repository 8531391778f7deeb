package com.google.glass.bluetooth.shadows;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * As on a device, close() ends reads and writes blocked on the socket's streams: a read sees end of
 * stream and a write fails. Robolectric's own shadow leaves them blocked.
 */
@Implements(BluetoothSocket.class)
public class ClosingBluetoothSocketShadow extends ShadowBluetoothSocket {
  private volatile boolean closed;

  /** Unlike !isConnected(), false for a socket not yet accepted. */
  public boolean isClosed() {
    return closed;
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    closed = true;
    super.close();
    getInputStreamFeeder().close();
    getOutputStreamSink().close();
  }
}
