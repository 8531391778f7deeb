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
  @Implementation
  @Override
  protected void close() throws IOException {
    super.close();
    getInputStreamFeeder().close();
    getOutputStreamSink().close();
  }
}
