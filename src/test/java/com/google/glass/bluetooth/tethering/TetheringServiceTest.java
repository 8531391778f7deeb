/*
 * Boots the service with a chosen bonded phone and PAN devices, then plays link changes, bond
 * changes and broadcasts. The PAN connect and disconnect calls the service makes, read from
 * BluetoothPan's log, are checked against a growing list of expected calls. The static helpers are
 * shared with the other tethering tests, while boot, link, expect, assertPanCalls and dump use
 * this instance's PAN shadow and list, so boot must run first. Time moves only when idle advances
 * the main looper, which runs the service's delayed checks and retries.
 */
package com.google.glass.bluetooth.tethering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemProperties;

import com.google.glass.bluetooth.GlassBluetoothService;
import com.google.glass.bluetooth.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothPan;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** TetheringService in the running service; PAN calls are read from BluetoothPan's own log. */
@RunWith(RobolectricTestRunner.class)
public class TetheringServiceTest {
  /**
   * Extra read from companion and headset broadcasts: a boolean for the companion, an int for the
   * headset.
   */
  private static final String STATE = "com.google.glass.extra.STATE";
  ServiceController<GlassBluetoothService> service;
  private ShadowBluetoothPan pan;
  /**
   * Grows over the whole test and is compared with the whole PAN log, so every call the service
   * makes must have been expected, in order.
   */
  private final List<String> expected = new ArrayList<>();

  public static ShadowConnectivityManager connectivity() {
    return shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE));
  }

  public static NetworkInfo network(int type, boolean up) {
    // The detailed state and the state both follow up; the network is marked available.
    return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
        : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
  }

  public static void send(Intent intent) {
    Host.app().sendBroadcast(intent);
    Host.settle();
  }

  public static List<String> logs(String tag, String regex) {
    // String.matches needs the regex to cover the whole message, so patterns end in ".*".
    return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
        .filter(msg -> msg.matches(regex)).collect(Collectors.toList());
  }

  static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  static BluetoothDevice device(String lastByte) {
    // Devices differ only in the last address byte: "01" gives 00:11:22:33:44:01.
    return Host.adapter().getRemoteDevice("00:11:22:33:44:" + lastByte);
  }

  /** Boots with {@code phone} (or null) bonded as a NAP device and {@code other} on PAN. */
  void boot(BluetoothDevice phone, BluetoothDevice other) throws Exception {
    // ConnectivityChecker pings on screen on: a closed port on this machine answers.
    SystemProperties.set("glass.ping_url", "http://127.0.0.1:1/");
    Host.grantPermissions();
    pan = Shadow.extract(Host.givePan());
    // A device already on PAN before boot, so the test can see the service drop it.
    if (other != null) {
      pan.addDevice(other, BluetoothProfile.STATE_CONNECTED);
    }
    if (phone != null) {
      shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
      shadowOf(phone).setUuids(
          new ParcelUuid[] {ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB")});
      // The adapter reports only the phone as bonded.
      shadowOf(Host.adapter()).setBondedDevices(Set.of(phone));
    }
    Host.setBluetooth(true);
    service = Host.boot();
  }

  @After
  public void stop() {
    service.destroy();
  }

  /** Plays the PAN link to {@code device} going up (the BLUETOOTH network active) or down. */
  void link(BluetoothDevice device, boolean up) {
    NetworkInfo info = network(ConnectivityManager.TYPE_BLUETOOTH, up);
    connectivity().setNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH, info);
    // Going down leaves no active network at all, not just a disconnected one.
    connectivity().setActiveNetworkInfo(up ? info : null);
    if (up) {
      pan.addDevice(device, BluetoothProfile.STATE_CONNECTED);
    } else {
      pan.removeDevice(device);
    }
  }

  /** Adds a PAN call ("connect" or "disconnect") that the app is now expected to have made. */
  void expect(String call, BluetoothDevice device) {
    // Matches BluetoothPan's log lines, since a device prints as its address, as in
    // "connect(00:11:22:33:44:01)".
    expected.add(call + "(" + device + ")");
  }

  void assertPanCalls() {
    assertEquals(expected, logs("BluetoothPan", "(dis)?connect\\(.*"));
  }

  String dump() {
    return Host.dump(service.get());
  }

  @Test(timeout = 60000)
  public void pairedPhoneIsTetheredAndABrokenLinkIsBroughtBackUp() throws Exception {
    BluetoothDevice phone = device("01");
    BluetoothDevice other = device("02");
    boot(phone, other);
    // At boot the service first drops the other PAN device, then connects the bonded phone.
    expect("disconnect", other);
    expect("connect", phone);
    assertPanCalls();
    // Taken off PAN so only the phone's link is in play from here.
    pan.removeDevice(other);
    link(phone, true);
    // The check finds the link tethered but broken: BrokenNetworkDetector reads this machine's
    // route table, which ends before a bnep0 default route (Bnep0RouteTest has one).
    idle(30);
    expect("disconnect", phone);
    assertPanCalls();
    assertEquals(List.of("CONNECTIVITY_BROKEN_NETWORK"), logs("UserEvent", "CONNECTIVITY_B.*"));
    link(phone, false);
    // Five seconds after the link drops, the service connects the phone again.
    idle(5);
    expect("connect", phone);
    assertPanCalls();
    // The phone is unbonded: PairingPolicy announces no paired device.
    shadowOf(phone).setBondState(BluetoothDevice.BOND_NONE);
    send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
    expect("disconnect", phone);
    assertPanCalls();
    // Once unbonded there is no tethering device and no pending check.
    assertTrue(dump(), dump().contains("device = null"));
    assertTrue(dump(), dump().contains("pending messages = false"));
  }

  @Test(timeout = 60000)
  public void companionAndHeadsetConnectAndScreenOnReconnectsWithoutConnectivity()
      throws Exception {
    boot(null, null);
    BluetoothDevice companion = device("03");
    BluetoothDevice headset = device("04");
    Intent companionUp = new Intent("com.google.glass.action.COMPANION_APP_CONNECTIVITY_CHANGE")
        .putExtra(BluetoothDevice.EXTRA_DEVICE, companion);
    // The companion broadcast without a state changes nothing; with state true it connects the
    // companion.
    send(companionUp);
    send(companionUp.putExtra(STATE, true));
    expect("connect", companion);
    pan.addDevice(companion, BluetoothProfile.STATE_CONNECTED);
    Intent headsetUp = new Intent("com.google.glass.action.HEADSET_STATE")
        .putExtra(BluetoothDevice.EXTRA_DEVICE, headset);
    send(headsetUp);
    // A headset with state 1 takes over PAN: the companion is disconnected and the headset
    // connected.
    send(headsetUp.putExtra(STATE, 1));
    expect("disconnect", companion);
    expect("connect", headset);
    link(companion, false);
    // Screen on reconnects only a second after the last attempt and without connectivity.
    send(new Intent(Intent.ACTION_SCREEN_ON));
    idle(1);
    // A second later and with no connectivity, screen on reconnects the headset.
    send(new Intent(Intent.ACTION_SCREEN_ON));
    expect("connect", headset);
    link(headset, true);
    idle(1);
    // With the link up, screen on makes no call even a second later.
    send(new Intent(Intent.ACTION_SCREEN_ON));
    assertPanCalls();
    assertTrue(dump(), dump().contains("pending messages = true"));
  }
}
