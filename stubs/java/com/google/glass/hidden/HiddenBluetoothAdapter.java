// Stand-in for the Glass platform's HiddenBluetoothAdapter, written from its callers: the
// platform's hidden listen calls are missing here, so the server sockets are built with
// BluetoothServerSocket's package-private constructor.
package com.google.glass.hidden;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** Hidden BluetoothAdapter listen calls. */
public class HiddenBluetoothAdapter {

  private HiddenBluetoothAdapter() {}

  /** Returns an authenticated, encrypted RFCOMM server socket on {@code channel}. */
  public static BluetoothServerSocket listenUsingRfcommOn(int channel) {
    return newServerSocket(BluetoothSocket.TYPE_RFCOMM, true, true, channel);
  }

  /** Returns a SCO server socket. */
  public static BluetoothServerSocket listenUsingScoOn() {
    return newServerSocket(BluetoothSocket.TYPE_SCO, false, false, -1);
  }

  private static BluetoothServerSocket newServerSocket(
      int type, boolean auth, boolean encrypt, int port) {
    try {
      Constructor<BluetoothServerSocket> constructor =
          BluetoothServerSocket.class.getDeclaredConstructor(
              int.class, boolean.class, boolean.class, int.class);
      constructor.setAccessible(true);
      return constructor.newInstance(type, auth, encrypt, port);
    } catch (InvocationTargetException e) {
      throw new RuntimeException("Could not create server socket of type " + type, e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Could not create server socket of type " + type, e);
    }
  }
}
