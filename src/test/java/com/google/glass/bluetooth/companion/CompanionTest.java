/*
 * Runs the connection restorer on the Robolectric main looper and counts pings as SDP UUID fetches
 * on shadowed devices. Each test stores a last-connected address in the restorer's preferences,
 * builds a restorer and lets its read finish, then advances the looper clock to see when pings go
 * out. The first test covers the ping at start, the retry after a disconnect, and the ping on
 * request. The second covers the cases that send nothing: an unbonded address, Bluetooth off, or a
 * live connection. A third test checks that the transparent stream hands out its backing array.
 */
package com.google.glass.bluetooth.companion;

import static com.google.glass.bluetooth.companion.ConnectionRestorer.LAST_CONNECTED_DEVICE_ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.glass.bluetooth.Host;
import com.google.glass.companion.BluetoothDeviceWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
  /**
   * Holds every device bonded so far, because each bond() call replaces the adapter's whole bonded
   * set with this set.
   */
  private final Set<BluetoothDevice> bonded = new HashSet<>();
  private BluetoothDevice phone;
  private ConnectionRestorer restorer;

  @Before
  public void setUp() throws Exception {
    Host.grantPermissions();
    Host.setBluetooth(true);
    phone = bond("00:11:22:33:44:55");
  }

  @Test(timeout = 30000)
  public void pingsTheLastCompanionUntilItConnectsAgain() throws Exception {
    init(phone.getAddress());
    // A zero-length idle runs only tasks that are already due, so the first ping goes out with no
    // delay after init.
    idleFor(0);
    assertEquals(1, pings(phone));

    restorer.onCompanionDisconnected();
    idleFor(4);
    BluetoothDevice other = bond("66:77:88:99:AA:BB");
    // This connection comes within the retry delay. It records the new address, and ten seconds
    // later the phone still has one ping, so the pending retry to the phone does not fire and
    // ping() sends nothing while connected.
    restorer.onCompanionConnected(new BluetoothDeviceWrapper(other));
    assertEquals(other.getAddress(), prefs().getString(LAST_CONNECTED_DEVICE_ADDRESS, null));
    restorer.ping();
    idleFor(10);
    assertEquals(1, pings(phone));
    assertEquals(0, pings(other));

    restorer.onCompanionDisconnected();
    idleFor(4);
    // After the next disconnect the retry goes to the newly stored address between four and six
    // seconds later.
    assertEquals(0, pings(other));
    idleFor(2);
    assertEquals(1, pings(other));
    restorer.ping();
    idleFor(0);
    assertEquals(2, pings(other));
  }

  @Test(timeout = 30000)
  public void pingsNeedABondedDeviceBluetoothOnAndNoConnection() throws Exception {
    init("00:00:00:00:00:01");
    restorer.ping();
    Host.setBluetooth(false);
    init(phone.getAddress());
    idleFor(0);
    assertEquals(0, pings(phone));

    Host.setBluetooth(true);
    // Two recover() calls in a row still produce only one ping.
    restorer.recover();
    restorer.recover();
    idleFor(0);
    assertEquals(1, pings(phone));
    Host.setBluetooth(false);
    restorer.onCompanionDisconnected();
    restorer.ping();
    idleFor(10);
    assertEquals(1, pings(phone));

    Host.setBluetooth(true);
    List<String> asked = new ArrayList<>();
    // Swaps in a requester that only records the address and PingDelay, so the call ping() makes
    // can be checked.
    restorer.setPingRequestForTesting(new PingRequester(Host.app()) {
      @Override
      public synchronized void ping(BluetoothDeviceWrapper device, PingDelay delay) {
        asked.add(device.getAddress() + " " + delay);
      }
    });
    restorer.ping();
    assertEquals(List.of(phone.getAddress() + " AT_ONCE"), asked);
    ShadowBuild.setFingerprint("glass/user");
    assertThrows(AssertionError.class, () -> restorer.setPingRequestForTesting(null));
  }

  @Test
  public void transparentStreamGivesItsOwnArray() {
    // Capacity 8 and 3 bytes written: the returned array is the full 8-byte buffer with trailing
    // zeros, not a trimmed copy.
    TransparentByteArrayOutputStream stream = new TransparentByteArrayOutputStream(8);
    stream.write(new byte[] {1, 2, 3}, 0, 3);
    byte[] array = stream.getByteArray();
    assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, array); // its size() first bytes
    stream.write(4);
    assertSame(array, stream.getByteArray());
    assertEquals(4, array[3]);
  }

  /** A restorer that reads {@code address} as the last one; returns once its read is done. */
  private void init(String address) throws InterruptedException {
    prefs().edit().putString(LAST_CONNECTED_DEVICE_ADDRESS, address).commit();
    restorer = new ConnectionRestorer(Host.app());
    restorer.init();
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.execute(done::countDown); // the serial executor runs it after the read
    // Blocks until the latch task, queued behind the restorer's read on the same serial executor,
    // has run.
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  private BluetoothDevice bond(String address) {
    BluetoothDevice device = Host.adapter().getRemoteDevice(address);
    bonded.add(device);
    shadowOf(Host.adapter()).setBondedDevices(bonded);
    return device;
  }

  private static SharedPreferences prefs() {
    return Host.app().getSharedPreferences(ConnectionRestorer.PREFERENCE_NAME, Context.MODE_PRIVATE);
  }

  private static int pings(BluetoothDevice device) {
    // A ping shows up as an SDP UUID fetch on the device, so this count is the number of pings
    // sent to it.
    return shadowOf(device).getFetchUuidsWithSdpCount();
  }

  private static void idleFor(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }
}
