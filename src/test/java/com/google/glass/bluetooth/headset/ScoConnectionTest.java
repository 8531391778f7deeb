/*
 * Starts the bluetooth service with the headset lab on and a bonded phone-class device, then plays
 * the phone end of the SCO link through Robolectric socket shadows. Private fields reached by
 * reflection from the service through handsFreeProfile and handsFree to scoConnection expose the
 * listen socket, the outgoing socket and the reader and writer threads. The tests check audio
 * through the sink: PCM the phone sends returns to it with the current gain applied. Fields and
 * helpers are package-private and some are static, so ScoConnectionPcmTest drives them through an
 * instance of this class.
 */
package com.google.glass.bluetooth.headset;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemProperties;

import com.google.glass.bluetooth.GlassBluetoothService;
import com.google.glass.bluetooth.Host;
import com.google.glass.bluetooth.shadows.ClosingBluetoothSocketShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** SCO audio of the headset, run from the service with a bonded phone. */
@RunWith(RobolectricTestRunner.class)
public class ScoConnectionTest {
  static final String CONNECT_SCO = "com.google.glass.action.CONNECT_HEADSET_SCO";

  ServiceController<GlassBluetoothService> service;
  BluetoothDevice phone;

  @After
  public void destroy() {
    if (service != null) {
      service.destroy();
    }
  }

  /** Boots with a bonded phone and the headset lab on, Glass donned or not. */
  void boot(boolean donned) throws Exception {
    SystemProperties.set("glass.labs.bluetooth_headset", "true");
    don(donned);
    phone = Host.adapter().getRemoteDevice("00:11:22:33:44:55");
    // The device class is set to phone before the bond list is set and the service starts.
    shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PHONE));
    shadowOf(Host.adapter()).setBondedDevices(Set.of(phone));
    service = Host.start();
  }

  static void don(boolean donned) {
    Host.app().sendStickyBroadcast(new Intent("com.google.glass.action.DON_STATE")
        .putExtra("com.google.glass.extra.IS_DONNED", donned));
    Host.settle();
  }

  static void send(Intent intent) {
    Host.app().sendBroadcast(intent);
    Host.settle();
  }

  /** Follows private fields from {@code o}; null once one is null. */
  static Object field(Object o, String... path) {
    try {
      for (String name : path) {
        if (o == null) {
          return null;
        }
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Reads each field from the object's runtime class only, since getDeclaredField does not
        // see inherited fields.
        o = f.get(o);
      }
      return o;
    } catch (ReflectiveOperationException e) {
      // Reflection failures become AssertionError, so callers such as await lambdas need not
      // handle checked exceptions.
      throw new AssertionError(e);
    }
  }

  Object sco(String... path) {
    return field(field(service.get(), "handsFreeProfile", "handsFree", "scoConnection"), path);
  }

  /** The server socket ScoConnection listens on; null when it does not listen. */
  BluetoothServerSocket scoServerSocket() {
    return (BluetoothServerSocket) sco("listenSocket", "serverSocket");
  }

  boolean audioRunning() {
    return sco("readerThread") != null && sco("writerThread") != null;
  }

  boolean audioIdle() {
    return sco("readerThread") == null && sco("writerThread") == null;
  }

  /** The phone opens a SCO link to Glass; returns the phone's end once audio runs. */
  BluetoothSocket phoneConnects() {
    BluetoothSocket socket = shadowOf(scoServerSocket()).deviceConnected(phone);
    // Returns only after both audio threads exist, so tests can read their fields at once.
    await(this::audioRunning);
    return socket;
  }

  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Each check settles the host first, so background work gets to run between checks.
      Host.settle();
    }
  }

  /** 16-bit little-endian PCM. */
  static byte[] pcm(int... samples) {
    byte[] bytes = new byte[samples.length * 2];
    for (int i = 0; i < samples.length; i++) {
      // Low byte first, then high: 0x3000 gives {0x00, 0x30} and -0x8000 gives {0x00, 0x80}.
      bytes[2 * i] = (byte) samples[i];
      bytes[2 * i + 1] = (byte) (samples[i] >> 8);
    }
    return bytes;
  }

  /** The phone sends {@code sent} and waits until {@code back} reaches it, in one piece. */
  static void assertEchoes(BluetoothSocket socket, int[] sent, int[] back) throws Exception {
    shadowOf(socket).getInputStreamFeeder().write(pcm(sent));
    // ISO-8859-1 maps each byte to one char, so a substring match on the text is a byte-exact
    // match on the echoed audio.
    String want = new String(pcm(back), ISO_8859_1);
    InputStream in = shadowOf(socket).getOutputStreamSink();
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    byte[] buffer = new byte[256];
    long end = System.currentTimeMillis() + 5000;
    while (!got.toString(ISO_8859_1).contains(want)) {
      assertTrue("no echo", System.currentTimeMillis() < end);
      // A read of -1 adds nothing, so the loop keeps polling until the deadline.
      got.write(buffer, 0, Math.max(0, in.read(buffer)));
    }
  }

  @Test(timeout = 60000)
  public void incomingScoPlaysWithGainAndLoopsBackToThePhone() throws Exception {
    boot(true);
    BluetoothSocket socket = phoneConnects();
    // While a link is up, the server socket is closed.
    assertNull("still listening", scoServerSocket());
    // Gain 3.0: 0x1000 -> 0x3000; 0x4000 and -0x4000 clamp to the 16-bit limits.
    assertEchoes(socket, new int[] {0x1000, 0x4000, -0x4000}, new int[] {0x3000, 0x7fff, -0x8000});
  }

  @Test(timeout = 60000)
  public void setAudioGainSetsTheGainEmptyRestoresTheDefaultInvalidIsIgnored() throws Exception {
    boot(true);
    BluetoothSocket socket = phoneConnects();
    Intent setGain = new Intent("com.google.glass.ACTION_SET_AUDIO_GAIN");
    send(setGain.putExtra("gain", "0.5"));
    // Gain 0.5 halves each sample: 0x1000 becomes 0x0800.
    assertEchoes(socket, new int[] {0x1000, -0x1000}, new int[] {0x0800, -0x0800});
    // The same intent is reused, so each putExtra replaces the previous gain value.
    send(setGain.putExtra("gain", ""));
    // Not a number, or negative: ignored, the gain is kept.
    send(setGain.putExtra("gain", "loud"));
    send(setGain.putExtra("gain", "-1"));
    // The empty value brought back the default 3.0, and the two ignored values left it there:
    // 0x1001 × 3 = 0x3003.
    assertEchoes(socket, new int[] {0x1001}, new int[] {0x3003});
  }

  @Test(timeout = 60000)
  public void connectHeadsetScoConnectsToThePairedPhoneOnlyWhileEnabled() throws Exception {
    boot(false);
    send(new Intent(CONNECT_SCO));
    assertNull("connected while disabled", sco("socket"));
    // An incoming link is dropped after a dummy read (the phone's byte) and write.
    BluetoothSocket incoming = shadowOf(scoServerSocket()).deviceConnected(phone);
    shadowOf(incoming).getInputStreamFeeder().write(1);
    await(((ClosingBluetoothSocketShadow) Shadow.extract(incoming))::isClosed);
    // The link was refused, so no audio thread started and the server socket stays open for the
    // next link.
    assertTrue(audioIdle());
    assertNotNull("stopped listening", scoServerSocket());

    don(true);
    send(new Intent(CONNECT_SCO));
    BluetoothSocket socket = (BluetoothSocket) sco("socket");
    assertEquals(phone, socket.getRemoteDevice());
    assertTrue(audioRunning());
    assertNull("still listening", scoServerSocket());
    // The outgoing link is made only once the headset is donned, and it carries audio at the
    // default gain.
    assertEchoes(socket, new int[] {0x1000}, new int[] {0x3000});
  }

  @Test(timeout = 60000)
  public void phoneClosingTheLinkEndsBothThreadsAndListensAgain() throws Exception {
    boot(true);
    BluetoothSocket socket = phoneConnects();
    Thread reader = (Thread) sco("readerThread");
    Thread writer = (Thread) sco("writerThread");
    // Closing the feeder gives the app's reader end of stream.
    shadowOf(socket).getInputStreamFeeder().close();
    await(() -> audioIdle() && scoServerSocket() != null);
    assertFalse(socket.isConnected() || reader.isAlive() || writer.isAlive());
    String dump = Host.dump(service.get());
    // Each thread exited exactly once, and the second phoneConnects shows that listening works
    // again.
    assertTrue(dump, dump.contains("thread exit count: reader 1, writer 1"));
    phoneConnects();
  }

  @Test(timeout = 60000)
  public void bluetoothOffDuringAudioClosesEverything() throws Exception {
    boot(true);
    BluetoothSocket socket = phoneConnects();
    Thread reader = (Thread) sco("readerThread");
    Thread writer = (Thread) sco("writerThread");
    Object wrapper = sco("phoneNativeWrapper");
    Host.setBluetooth(false);
    assertFalse(socket.isConnected() || reader.isAlive() || writer.isAlive());
    // Zero means the native peer was released when Bluetooth went off.
    assertEquals("native peer left started", 0L, field(wrapper, "nativePeerObject"));
    String dump = Host.dump(service.get());
    assertTrue(dump, dump.contains(".handsFree = null"));
  }
}
