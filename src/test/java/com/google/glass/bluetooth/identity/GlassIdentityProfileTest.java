/*
 * Starts the Bluetooth service under Robolectric and reads its identity profile's private
 * listening socket and listen thread by reflection. It then plays a phone connecting and checks
 * the profile's accept loop through the counters it writes into the service dump. Turning
 * Bluetooth off must end the listen thread and close the socket. Turning it on again must open a
 * new socket whose counts carry on from the earlier ones, and destroying the service must end the
 * new thread. connectPhone polls the dump because accepting happens on the profile's own thread,
 * not on the test's.
 */
package com.google.glass.bluetooth.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.google.glass.bluetooth.GlassBluetoothService;
import com.google.glass.bluetooth.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GlassIdentityProfileTest {
  private ServiceController<GlassBluetoothService> service;
  private GlassIdentityProfile profile;

  @Test(timeout = 60000)
  public void acceptsAndCountsConnectionsWhileBluetoothIsOn() throws Exception {
    service = Host.start();
    // The field names read here and in field() must match the service's and profile's private
    // fields; renaming one breaks the test with a reflection error, not an assertion.
    profile = ReflectionHelpers.getField(service.get(), "identityProfile");
    BluetoothServerSocket first = field("listenSocket");
    // The service record UUID is read from the server socket's inner mSocket, since
    // BluetoothServerSocket exposes none of its own.
    assertEquals(ParcelUuid.fromString("f96647cf-7f25-4277-843d-f407b4192f8b"),
        ReflectionHelpers.getField(ReflectionHelpers.getField(first, "mSocket"), "mUuid"));
    connectPhone("Connections: 1, Failures: 0");

    Thread thread = field("listenThread");
    Host.setBluetooth(false);
    // Checked with no wait, so the thread must already have ended when Host.setBluetooth returns.
    assertFalse(thread.isAlive());
    assertThrows(IOException.class, first::accept);

    Host.setBluetooth(true);
    assertNotSame(first, field("listenSocket"));
    // Counts survive the restart: two connections in all, and the off-and-on cycle between them
    // raised failures from 0 to 1.
    connectPhone("Connections: 2, Failures: 1");
    thread = field("listenThread");
    service.destroy();
    assertFalse(thread.isAlive());
  }

  private <T> T field(String name) {
    return ReflectionHelpers.getField(profile, name);
  }

  /** The phone connects; the profile accepts, closes the socket and counts it. */
  private void connectPhone(String counts) throws InterruptedException {
    BluetoothDevice phone = Host.adapter().getRemoteDevice("00:11:22:33:44:55");
    BluetoothSocket socket = shadowOf((BluetoothServerSocket) field("listenSocket"))
        .deviceConnected(phone);
    String dump = "";
    // Polls at most 250 times at 20 ms each, so about 5 seconds, and stops as soon as the dump
    // shows the expected counts.
    for (int i = 0; i < 250 && !dump.contains(counts); i++) {
      Thread.sleep(20);
      dump = Host.dump(service.get());
    }
    assertTrue(dump, dump.contains(counts));
    // The profile closed its end of the accepted socket, so connecting the phone's side now
    // throws.
    assertThrows(IOException.class, socket::connect);
  }
}
