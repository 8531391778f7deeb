package com.google.glass.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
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
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The start: boots the app on Robolectric as a device would and prints the service's dump
 * (README: "Start"). Also the boot job: Wi-Fi preferred, six components built once, START_STICKY,
 * all closed on destroy.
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
    assertEquals(6, built.size());
    assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
    controller.startCommand(0, 3);
    List<Object> again = components(service);
    for (int i = 0; i < built.size(); i++) {
      assertSame(built.get(i), again.get(i));
    }

    // A check makes ConnectivityChecker print; the ping fails at once on a closed loopback port.
    SystemProperties.set("glass.ping_url", "http://127.0.0.1:0/");
    Host.app().sendBroadcast(new Intent("com.google.glass.action.INET_CONDITION")
        .putExtra("is_connected", false).putExtra("network_type", ConnectivityManager.TYPE_WIFI));
    Host.settle();
    String dump = Host.dump(service);
    System.out.println(dump);
    for (String line : new String[] {"ConnectivityChecker", "TetheringService device",
        "GlassIdentityProfile Thread started: true", "Singly paired device",
        "HandsFreeProfile Headset service started 1 times"}) {
      assertTrue(dump, dump.contains(line));
    }
    assertTrue(liveThreads().contains("GlassIdentityListenThread"));
    assertTrue(liveThreads().contains("AsyncBluetoothServerSocket"));

    controller.destroy();
    Host.settle();
    // Left: the manifest's receivers and ScoConnection's gain receiver, which it keeps for its
    // lifetime (close() leaves it registered).
    String left = shadowOf(Host.app()).getRegisteredReceivers().stream()
        .map(w -> w.broadcastReceiver.getClass().getName())
        .filter(n -> !n.endsWith("BootCompletedReceiver") && !n.endsWith("BluetoothPairingReceiver")
            && !n.contains("ScoConnection"))
        .collect(Collectors.joining(","));
    assertEquals("", left);
    List<String> live = liveThreads();
    for (String name : new String[] {"GlassIdentityListenThread", "AsyncBluetoothServerSocket",
        "ServiceConnection", "ScoConnection"}) {
      assertFalse(live.toString(), live.stream().anyMatch(n -> n.startsWith(name)));
    }
  }

  private static List<Object> components(GlassBluetoothService service) throws Exception {
    List<Object> values = new ArrayList<>();
    for (Field field : GlassBluetoothService.class.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        field.setAccessible(true);
        values.add(field.get(service));
        assertNotNull(field.getName(), values.get(values.size() - 1));
      }
    }
    return values;
  }

  private static List<String> liveThreads() {
    List<String> names = new ArrayList<>();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.isAlive()) {
        names.add(thread.getName());
      }
    }
    return names;
  }
}
