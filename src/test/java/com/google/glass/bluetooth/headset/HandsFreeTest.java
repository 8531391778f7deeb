/*
 * Starts the bluetooth service with the headset lab on and plays the phone side of the hands-free
 * link. It writes AT result lines into the socket's input feeder and reads the app's commands back
 * from its output sink. Tests go through the RFCOMM handshake and then through reports that become
 * sticky broadcasts, call actions that become AT commands, and session ends. In each test the
 * app's background threads and the main looper are driven together: pause() idles the looper
 * around a short sleep, and next(), quiet() and await() poll with five-second limits. The last
 * three tests call the AT value parser, the result classes and VolumeControl directly.
 */
package com.google.glass.bluetooth.headset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemProperties;

import com.google.glass.bluetooth.GlassBluetoothService;
import com.google.glass.bluetooth.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The hands-free headset, run from the service with the phone's side played on the sockets; then
 * the AT value parser, the +CIND/+CIEV/+CLIP/+CLCC results and volume scaling.
 */
@RunWith(RobolectricTestRunner.class)
public class HandsFreeTest {
  private static final String A = "com.google.glass.action.";
  private static final String E = "com.google.glass.extra.";

  private ServiceController<GlassBluetoothService> service;
  private OutputStream phone;
  private InputStream heard;
  /**
   * Holds the first volume command expected after the handshake; a test that sets the call stream
   * volume beforehand changes it, as 3 gives AT+VGS=6.
   */
  private String vgs = "AT+VGS=0";

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
  }

  @Test(timeout = 60000)
  public void adapterOnListensOnChannel13OffClosesOnStartsAnew() throws Exception {
    start(true);
    // Walks handsFreeProfile, handsFree, serverSocket and acceptThread in turn, so the thread can
    // be checked as ended once Bluetooth is off.
    Thread accepting = (Thread) handsFree("serverSocket", "acceptThread");
    assertEquals(13, listening().getChannel());
    assertNotNull(handsFree("scoConnection", "listenSocket"));
    dumpHas("started 1 times", "isEnabled: true");
    Host.setBluetooth(false);
    assertFalse(accepting.isAlive());
    dumpHas(".handsFree = null");
    Host.setBluetooth(true);
    dumpHas("started 2 times", "isEnabled: true");
    // After the restart the new server socket accepts, and the first command of a new session is
    // AT+BRSF.
    connectIn("00:11:22:33:44:01");
    assertEquals("AT+BRSF=29", next());
  }

  @Test(timeout = 60000)
  public void phoneConnectsInHandshakeThenHeadsetStateAndGains() throws Exception {
    start(true);
    audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
    vgs = "AT+VGS=6";
    BluetoothDevice device = connectIn("00:11:22:33:44:02");
    handshake(0, true);
    assertEquals(device, extra("HEADSET_STATE", BluetoothDevice.EXTRA_DEVICE));
    dumpHas("TetheringService device = " + device);
  }

  /**
   * CONNECT_HEADSET with a paired device: see enabledOnlyWhenDonnedAndNotInHangoutWaitingForIdle.
   */
  @Test(timeout = 60000)
  public void pairedDeviceConnectsOutAfter10sUnlessCompanionOrConnected() throws Exception {
    start(true);
    send(new Intent(A + "CONNECT_HEADSET"));
    BluetoothDevice companion = device("00:11:22:33:44:03");
    BluetoothDevice device = device("00:11:22:33:44:04");
    send(new Intent(A + "COMPANION_APP_CONNECTIVITY_CHANGE")
        .putExtra(BluetoothDevice.EXTRA_DEVICE, companion));
    // The companion device is announced before it is paired, and no connection to it shows up; the
    // dump check below relies on that.
    paired(companion);
    idleFor(10000);
    paired(device);
    // At 9.9 s after pairing, no outgoing connection exists yet; 100 ms later the app has made its
    // socket and the handshake runs on it.
    idleFor(9900);
    dumpHas("ServiceConnection exists: false");
    idleFor(100);
    connectOut(device);
    handshake(0, true);
    // Pairing the connected device again starts nothing new: ten seconds on, nothing is written
    // and the connection is still alive.
    paired(device);
    idleFor(10000);
    quiet();
    dumpHas("ServiceConnection isAlive: true");
  }

  /** +CME ERROR: see callActionsSendCommands. */
  @Test(timeout = 60000)
  public void phoneReportsBecomeBroadcasts() throws Exception {
    start(true);
    connectIn("00:11:22:33:44:05");
    handshake(8, true);
    // With the handshake's indicator list, index 3 is "callsetup" and index 2 is "call", so 3,1
    // gives CALL_SETUP_STATE 1. The +CLIP line sets the caller ID.
    say("+CIEV: 3,1", "RING", "+CLIP: \"5551234\",129");
    await(() -> "5551234".equals(extra("CALLER_ID", "CALLER_ID")));
    assertEquals(1, state("CALL_SETUP_STATE"));
    assertEquals(false, extra("CALL_SETUP_STATE", "PLAY_LOCAL_RINGTONE"));
    assertNotNull(sent("RING"));
    say("+CIEV: 2,1", "+CIEV: 3,0");
    await(() -> state("CALL_SETUP_STATE") == 0);
    assertEquals("5551234", extra("CALL_STATE", "CALLER_ID"));
    // After +BRSF: 247 the next call-setup report carries PLAY_LOCAL_RINGTONE true, where it was
    // false under the handshake's 8. Setup value 2 also makes the app ask for the call list with
    // AT+CLCC.
    say("+CIEV: 2,0", "+BRSF: 247", "+CIEV: 3,2");
    await(() -> state("CALL_SETUP_STATE") == 2 && state("CALL_STATE") == 0);
    assertEquals(true, extra("CALL_SETUP_STATE", "PLAY_LOCAL_RINGTONE"));
    assertEquals("AT+CLCC", next());
    say("+CLCC: 1,0,2,0,0,\"5550000\",129", "OK");
    await(() -> "5550000".equals(extra("CALLER_ID", "CALLER_ID")));
    // The first three lines are malformed or name an unknown indicator and change nothing. The
    // +VGS line written with them is a marker: once the volume reaches 4, the earlier lines have
    // been handled.
    say("+CIEV: ,", "+CLIP: \"555", "+CIEV: 9,1", "+VGS: 9");
    await(() -> volume() == 4);
    assertEquals(0, state("CALL_STATE"));
    assertEquals("5550000", extra("CALLER_ID", "CALLER_ID"));
  }

  /** And +CME ERROR of phoneReportsBecomeBroadcasts. */
  @Test(timeout = 60000)
  public void callActionsSendCommands() throws Exception {
    // With this lab on, the handshake skips AT+NREC=0, hence handshake(0, false).
    SystemProperties.set("glass.labs.call_noise_cancel", "true");
    start(true);
    connectIn("00:11:22:33:44:06");
    handshake(0, false);
    send(new Intent(A + "CALL_DIAL").putExtra(E + "PHONE_NUMBER", "+44 20 79"));
    // Spaces are dropped from the number, and the leading '+' stays.
    assertEquals("ATD+442079;", next());
    say("+CME ERROR: 30");
    // The error code goes out as a HEADSET_ERROR broadcast and the failed dial is logged as user
    // event "PHONE_CALL 10". A dial answered with OK logs "PHONE_CALL 9".
    await(() -> sent("HEADSET_ERROR") != null && logged("PHONE_CALL 10"));
    assertEquals(30, sent("HEADSET_ERROR").getIntExtra(E + "ERROR_CODE", 0));
    send(new Intent(A + "CALL_DIAL").putExtra(E + "PHONE_NUMBER", "555-12"));
    ok("ATD55512;");
    await(() -> logged("PHONE_CALL 9"));
    // A dial with no number writes nothing, since the next command read is the redial one.
    send(new Intent(A + "CALL_DIAL"));
    act("CALL_REDIAL", "AT+BLDN");
    act("ACCEPT_CALL", "ATA");
    act("REJECT_CALL", "AT+CHUP");
    act("BLUETOOTH_VOICE_RECOGNITION", "AT+BVRA=1");
    send(new Intent(A + "BLUETOOTH_VOICE_RECOGNITION")
        .putExtra(E + "ENABLE_VOICE_RECOGNITION", false));
    ok("AT+BVRA=0");
    // A volume intent without a VOLUME extra writes nothing; the one with 10 gives AT+VGS=11 and
    // call stream volume 5.
    send(new Intent(A + "BLUETOOTH_VOLUME"));
    send(new Intent(A + "BLUETOOTH_VOLUME").putExtra(E + "VOLUME", 10));
    ok("AT+VGS=11");
    assertEquals(5, volume());
    quiet();
  }

  /** And CONNECT_HEADSET of pairedDeviceConnectsOutAfter10sUnlessCompanionOrConnected. */
  @Test(timeout = 60000)
  public void enabledOnlyWhenDonnedAndNotInHangoutWaitingForIdle() throws Exception {
    start(false);
    BluetoothDevice device = device("00:11:22:33:44:07");
    paired(device);
    // While the headset is not donned, CONNECT_HEADSET makes no outgoing connection, but an
    // incoming one still completes the handshake.
    send(new Intent(A + "CONNECT_HEADSET"));
    dumpHas("ServiceConnection exists: false");
    connectIn("00:11:22:33:44:08");
    handshake(0, true);
    say("+CIEV: 2,1", "RING", "+VGS: 15");
    // Volume reports still apply while disabled, but call state and RING make no broadcasts.
    await(() -> volume() == 7);
    assertNull(extra("CALL_STATE", "STATE"));
    assertNull(sent("RING"));
    don(true);
    // Donning during an active call does not enable the headset; it waits until the call ends, as
    // the +CIEV: 2,0 below shows.
    dumpHas("HandsFree isEnabled: false");
    say("+CIEV: 2,0");
    await(() -> state("CALL_STATE") == 0);
    dumpHas("HandsFree isEnabled: true");
    // Being in a hangout disables the headset again; leaving it lets CONNECT_HEADSET reach the
    // paired device.
    sticky(new Intent(A + "HANGOUT_STATUS").putExtra(E + "IN_HANGOUT", true));
    dumpHas("HandsFree isEnabled: false");
    sticky(new Intent(A + "HANGOUT_STATUS").putExtra(E + "IN_HANGOUT", false));
    send(new Intent(A + "CONNECT_HEADSET"));
    connectOut(device);
    assertEquals("AT+BRSF=29", next());
  }

  @Test(timeout = 60000)
  public void sessionEndsAtEndOfStreamOrBluetoothOff() throws Exception {
    start(true);
    for (int i = 0; i < 2; i++) {
      connectIn("00:11:22:33:44:1" + i);
      handshake(0, true);
      say("+CIEV: 3,1", "+CIEV: 2,1");
      await(() -> state("CALL_STATE") == 1 && state("CALL_SETUP_STATE") == 1);
      if (i == 0) {
        // Round 0 ends the session with end of stream from the phone, round 1 with Bluetooth off.
        // Either way the headset, call and call-setup states all return to 0.
        phone.close();
      } else {
        Host.setBluetooth(false);
      }
      await(() -> state("HEADSET_STATE") == 0 && state("CALL_STATE") == 0
          && state("CALL_SETUP_STATE") == 0);
    }
    // Bluetooth goes off while the handshake's last command waits for its answer.
    Host.setBluetooth(true);
    connectIn("00:11:22:33:44:12");
    // Bare OK answers with no result lines still move the handshake on to the next command.
    for (String command : new String[] {"AT+BRSF=29", "AT+CIND=?", "AT+CIND?",
        "AT+CMER=3,0,0,1", "AT+NREC=0", "AT+CLIP=1"}) {
      ok(command);
    }
    assertEquals("AT+CMEE=1", next());
    // The last command is still waiting for its answer when Bluetooth goes off, and HEADSET_STATE
    // goes to 0 at once.
    Host.setBluetooth(false);
    assertEquals(0, state("HEADSET_STATE"));
  }

  @Test
  public void valueParser() throws Exception {
    assertEquals("5", text("5"));
    // A parenthesized single value unwraps to the value itself; a list becomes an array, and an
    // empty item becomes null.
    assertEquals("5", text("(5)"));
    assertEquals("[5, [12, 42], \"HELLO\"]", text("5, (12, 42), \"HELLO\""));
    assertEquals("[null, [\"a\", 0-3], null, 1]", text(",(\"a\",(0-3)),,1"));
    // Commas and parentheses inside quotes stay part of the string.
    assertEquals("[\"a,(b)\", \"\"]", text("\"a,(b)\",\"\""));
    // Each of these is expected to throw ParseException: empty input, two values with no comma, a
    // trailing comma, an unfinished range and an unclosed quote.
    for (String bad : new String[] {"", "1 2", "1,", "1-", "\"open"}) {
      try {
        AtResultValueParser.parse(bad);
        fail(bad);
      } catch (ParseException expected) {
      }
    }
  }

  @Test
  public void results() throws Exception {
    IndicatorList list =
        new CindAtResult(result("+CIND: (\"a\",(0,2,5)),(\"b\",\"x\"),(\"c\",(0-1))"))
            .getIndicatorList();
    // Indicator "a" with values (0,2,5) is shown as the range 0-5. "b" has a non-numeric value
    // list and gives null, as does index 3, which lies past the list.
    assertEquals("a(0-5)=0", list.getIndicator(0).toString());
    assertNull(list.getIndicator(1));
    assertEquals("c(0-1)=0", list.getIndicator(2).toString());
    assertNull(list.getIndicator(3));
    // A line of current values such as "1,0,0" is not a well-formed support list.
    assertFalse(new CindAtResult(result("+CIND: 1,0,0")).isWellFormed());
    CievAtResult ciev = new CievAtResult(result("+CIEV: 3,1"));
    // +CIEV indexes from 1 and the result from 0, so 3 becomes 2.
    assertEquals(2, ciev.getIndicatorIndex());
    assertEquals(1, ciev.getIndicatorValue());
    assertFalse(new CievAtResult(result("+CIEV: 3")).isWellFormed());
    assertFalse(new CievAtResult(result("+CIEV: \"a\",1")).isWellFormed());
    assertEquals("555", new ClipAtResult(result("+CLIP: \"555\",129")).getCallerId());
    assertFalse(new ClipAtResult(result("+CLIP: 555,129")).isWellFormed());
    assertFalse(new ClipAtResult(result("+CLIP: \"555\"")).isWellFormed());
    assertEquals("555", new ClccAtResult(result("+CLCC: 1,0,2,0,0,\"555\",129")).getCallerId());
    assertFalse(new ClccAtResult(result("+CLCC: 1,0,2,0,0,,129")).isWellFormed());
    assertFalse(new ClccAtResult(result("+CLCC: 1,0,2,0,\"555\"")).isWellFormed());
  }

  @Test
  public void volumeScaling() {
    shadowOf(audio()).setStreamMaxVolume(5);
    VolumeControl control = new VolumeControl(audio());
    // Bluetooth volume set, stream volume, Bluetooth volume read back.
    for (int[] c : new int[][] {{9, 3, 9}, {8, 3, 9}, {7, 2, 6}, {20, 5, 15}, {-1, 0, 0}}) {
      control.setVolume(c[0]);
      assertEquals(c[1], volume());
      assertEquals(c[2], control.getVolume());
    }
  }

  private static AtResult result(String line) throws IOException {
    // The parser reads whole lines, so the line needs its terminating newline.
    return new AtResultParser(new ByteArrayInputStream((line + "\n").getBytes())).getNextResult();
  }

  /** The parsed value with strings quoted, e.g. [5, "a", 0-3]. */
  private static String text(String value) throws ParseException {
    return text(AtResultValueParser.parse(value));
  }

  private static String text(Object value) {
    if (value instanceof Object[]) {
      return Arrays.stream((Object[]) value).map(HandsFreeTest::text)
          .collect(Collectors.joining(", ", "[", "]"));
    }
    return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
  }

  private void start(boolean donned) throws Exception {
    // The headset lab and the don state must be in place before the service starts.
    SystemProperties.set("glass.labs.bluetooth_headset", "true");
    don(donned);
    service = Host.start();
  }

  private void don(boolean donned) {
    sticky(new Intent(A + "DON_STATE").putExtra(E + "IS_DONNED", donned));
  }

  private void paired(BluetoothDevice device) {
    sticky(new Intent("com.google.glass.bluetooth.PAIRED_DEVICE")
        .putExtra("com.google.glass.bluetooth.EXTRA_DEVICE", device));
  }

  private void sticky(Intent intent) {
    Host.app().sendStickyBroadcast(intent);
    Host.settle();
  }

  private void send(Intent intent) {
    Host.app().sendBroadcast(intent);
    Host.settle();
  }

  private void act(String action, String command) throws Exception {
    send(new Intent(A + action));
    ok(command);
  }

  private Object extra(String action, String extra) {
    Intent intent = Host.app().registerReceiver(null, new IntentFilter(A + action));
    // registerReceiver with a null receiver returns the current sticky intent for the action, or
    // null if none. An extra name containing a dot is used as given; any other name gets the extra
    // prefix.
    return intent == null ? null : intent.getExtras().get(extra.contains(".") ? extra : E + extra);
  }

  private int state(String action) {
    Object state = extra(action, "STATE");
    // -1 means no sticky broadcast for the action has been sent yet.
    return state == null ? -1 : (Integer) state;
  }

  private static Intent sent(String action) {
    // Returns the first broadcast ever sent with this action, not the latest.
    return shadowOf(Host.app()).getBroadcastIntents().stream()
        .filter(i -> (A + action).equals(i.getAction())).findFirst().orElse(null);
  }

  private static boolean logged(String userEvent) {
    return ShadowLog.getLogsForTag("UserEvent").stream().anyMatch(l -> userEvent.equals(l.msg));
  }

  private static AudioManager audio() {
    return Host.app().getSystemService(AudioManager.class);
  }

  private static int volume() {
    return audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL);
  }

  private static BluetoothDevice device(String address) {
    return Host.adapter().getRemoteDevice(address);
  }

  private void dumpHas(String... parts) {
    String dump = Host.dump(service.get());
    for (String part : parts) {
      assertTrue(dump, dump.contains(part));
    }
  }

  /** Follows fields from the running HandsFree. */
  private Object handsFree(String... names) throws Exception {
    Object object = service.get();
    // Every name is looked up with getDeclaredField on the object's runtime class, so each field
    // must be declared on that exact class.
    for (String name : ("handsFreeProfile,handsFree," + String.join(",", names)).split(",")) {
      Field field = object.getClass().getDeclaredField(name);
      field.setAccessible(true);
      object = field.get(object);
    }
    return object;
  }

  private BluetoothServerSocket listening() throws Exception {
    return (BluetoothServerSocket) handsFree("serverSocket", "serverSocket");
  }

  private BluetoothDevice connectIn(String address) throws Exception {
    BluetoothDevice device = device(address);
    use(shadowOf(listening()).deviceConnected(device));
    return device;
  }

  /** Plays the phone on the socket the app made to connect to the device. */
  private void connectOut(BluetoothDevice device) throws Exception {
    use(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
  }

  private void use(BluetoothSocket socket) {
    // The feeder is what the app reads, so the phone writes to it; the sink is what the app wrote,
    // read back by next().
    phone = shadowOf(socket).getInputStreamFeeder();
    heard = shadowOf(socket).getOutputStreamSink();
  }

  /** Answers the handshake, checking that each command waits for the previous result. */
  private void handshake(int agFeatures, boolean nrec) throws Exception {
    String[][] steps = {{"AT+BRSF=29", "+BRSF: " + agFeatures},
        {"AT+CIND=?", "+CIND: (\"service\",(0,1)),(\"call\",(0,1)),(\"callsetup\",(0-3))"},
        {"AT+CIND?", "+CIND: 1,0,0"}, {"AT+CMER=3,0,0,1", ""}, {"AT+NREC=0", ""},
        {"AT+CLIP=1", ""}, {"AT+CMEE=1", ""}};
    // For each step, the next command must not go out before the answer, and the headset must not
    // report connected before the last step is answered.
    for (String[] step : steps) {
      if (nrec || !step[0].equals("AT+NREC=0")) {
        assertEquals(step[0], next());
        quiet();
        assertNotEquals(1, state("HEADSET_STATE"));
        // An empty result writes a blank line before the OK.
        say(step[1], "OK");
      }
    }
    await(() -> state("HEADSET_STATE") == 1);
    ok(vgs);
    ok("AT+VGM=15");
  }

  private void ok(String command) throws Exception {
    assertEquals(command, next());
    say("OK");
  }

  private void say(String... lines) throws Exception {
    phone.write((String.join("\r\n", lines) + "\r\n").getBytes());
    phone.flush();
  }

  /** The next command the app wrote, without its "\r". */
  private String next() throws Exception {
    StringBuilder command = new StringBuilder();
    long end = System.currentTimeMillis() + 5000;
    // Reads one byte at a time until '\r', pausing when nothing is available, and fails if five
    // seconds pass without a full command.
    for (int c; (c = heard.available() > 0 ? heard.read() : -1) != '\r'; ) {
      if (c >= 0) {
        command.append((char) c);
      } else {
        assertTrue("no command after: " + command, System.currentTimeMillis() < end);
        pause();
      }
    }
    return command.toString();
  }

  private void quiet() throws Exception {
    for (int i = 0; i < 5; i++) {
      pause();
    }
    // After five pauses, about 50 ms plus looper idling, nothing more may have been written.
    assertEquals("written", 0, heard.available());
  }

  private static void await(BooleanSupplier condition) throws Exception {
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); pause()) {
      assertTrue(System.currentTimeMillis() < end);
    }
  }

  private static void pause() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    // The sleep lets background threads run; the second idle delivers what they posted to the main
    // looper.
    Thread.sleep(10);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void idleFor(long millis) {
    // Advances the paused looper's clock, so delayed tasks due in that time run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
