package com.google.glass.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The start: boots the app on Robolectric as a device would and prints the service's dump
 * (README: "Start"), and checks the boot's work through to the service's destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test(timeout = 60000)
  public void bootStartsTheServiceWithItsComponents() throws Exception {
    assertTrue(Host.app() instanceof BluetoothApplication);
    ServiceController<GlassBluetoothService> controller = Host.start();
    GlassBluetoothService service = controller.get();
    assertEquals(ConnectivityManager.TYPE_WIFI, Settings.Secure.getInt(
        Host.app().getContentResolver(), Settings.Secure.NETWORK_PREFERENCE, -1));
    List<Object> built = components(service);
    assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
    assertEquals(built, components(controller.startCommand(0, 3).get()));

    // A check makes ConnectivityChecker print; the ping fails at once on a closed loopback port.
    SystemProperties.set("glass.ping_url", "http://127.0.0.1:0/");
    Host.app().sendBroadcast(new Intent("com.google.glass.action.INET_CONDITION")
        .putExtra("network_type", ConnectivityManager.TYPE_WIFI));
    Host.settle();
    String dump = Host.dump(service);
    System.out.println(dump);
    for (String line : new String[] {"ConnectivityChecker", "TetheringService device",
        "GlassIdentityProfile Thread started: true", "Singly paired device",
        "HandsFreeProfile Headset service started 1 times"}) {
      assertTrue(dump, dump.contains(line));
    }
    String threads = "GlassIdentityListenThread|AsyncBluetoothServerSocket|ServiceConnection.*"
        + "|ScoConnection.*";
    assertTrue(liveThreads(threads).containsAll(
        List.of("GlassIdentityListenThread", "AsyncBluetoothServerSocket")));

    controller.destroy();
    Host.settle();
    assertEquals(List.of(), liveThreads(threads));
    // Left: the manifest's receivers and ScoConnection's gain receiver, which it keeps for its
    // lifetime (its close() leaves it registered).
    assertEquals(List.of(), shadowOf(Host.app()).getRegisteredReceivers().stream()
        .map(w -> w.broadcastReceiver.getClass().getName())
        .filter(n -> !n.matches(".*(BootCompletedReceiver|BluetoothPairingReceiver|ScoConnection.*)"))
        .collect(Collectors.toList()));
  }

  /** The six components, each compared by identity (none overrides equals). */
  private static List<Object> components(GlassBluetoothService service) throws Exception {
    List<Object> values = new ArrayList<>();
    for (String name : new String[] {"connectivityLogger", "connectivityChecker",
        "tetheringService", "identityProfile", "pairingPolicy", "handsFreeProfile"}) {
      Field field = GlassBluetoothService.class.getDeclaredField(name);
      field.setAccessible(true);
      values.add(field.get(service));
    }
    assertTrue(values.stream().allMatch(v -> v != null));
    return values;
  }

  private static List<String> liveThreads(String names) {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.isAlive() && t.getName().matches(names))
        .map(Thread::getName).collect(Collectors.toList());
  }
}
