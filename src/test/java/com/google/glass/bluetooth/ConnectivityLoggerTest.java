/*
 * Boots the service, moves the main looper's clock through hours of active networks, and checks
 * the CONNECTIVITY_STATE user events that get logged. The tests expect time to be summed per state
 * as DISCONNECTED, WIFI and BLUETOOTH. That sum is logged as a percentage line and a milliseconds
 * line on shutdown, or once twelve hours are summed. Screen on logs the current state.
 */
package com.google.glass.bluetooth;

import static com.google.glass.bluetooth.tethering.TetheringServiceTest.connectivity;
import static com.google.glass.bluetooth.tethering.TetheringServiceTest.logs;
import static com.google.glass.bluetooth.tethering.TetheringServiceTest.network;
import static com.google.glass.bluetooth.tethering.TetheringServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemProperties;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** ConnectivityLogger in the running service: time per connectivity state, as user events. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityLoggerTest {
  private static final int WIFI = ConnectivityManager.TYPE_WIFI;
  private static final int BLUETOOTH = ConnectivityManager.TYPE_BLUETOOTH;
  private static final Intent SHUTDOWN = new Intent(Intent.ACTION_SHUTDOWN);
  private ServiceController<GlassBluetoothService> service;

  @Before
  public void start() throws Exception {
    // ConnectivityChecker pings on these changes: a closed port on this machine answers.
    SystemProperties.set("glass.ping_url", "http://127.0.0.1:1/");
    service = Host.start();
  }

  @After
  public void stop() {
    service.destroy();
  }

  /** Waits {@code hours}, then makes a connected {@code type} (null: none) the active network. */
  private static void become(int hours, Integer type) {
    // The wait is charged to the state set by the previous call; for example, become(1, WIFI)
    // after become(0, null) adds one hour, 3600000 ms, to DISCONNECTED.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(hours));
    connectivity().setActiveNetworkInfo(type == null ? null : network(type, true));
    send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  private static List<String> stateEvents() {
    return logs("UserEvent", "CONNECTIVITY_STATE.*");
  }

  @Test(timeout = 60000)
  public void sumsTheStatesAndLogsThemOnShutdown() {
    become(0, null);
    become(1, WIFI);
    become(2, BLUETOOTH);
    // The last hour goes to BLUETOOTH: four hours in all, 1 + 2 + 1, give 25, 50 and 25 percent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
    // Screen on logs only the current state, which is why it comes first in the expected list.
    send(new Intent(Intent.ACTION_SCREEN_ON));
    send(SHUTDOWN);
    send(SHUTDOWN); // started over: nothing summed since, nothing logged
    assertEquals(List.of("CONNECTIVITY_STATE_SCREEN_ON BLUETOOTH",
        "CONNECTIVITY_STATE_PERCENTAGE DISCONNECTED=25,WIFI=50,BLUETOOTH=25",
        "CONNECTIVITY_STATE_TIME DISCONNECTED=3600000,WIFI=7200000,BLUETOOTH=3600000"),
        stateEvents());
  }

  @Test(timeout = 60000)
  public void twelveHoursSummedAreLoggedAndOtherNetworksCountAsDisconnected() {
    become(0, WIFI);
    become(6, BLUETOOTH);
    // Six hours summed are not yet logged.
    assertEquals(List.of(), stateEvents());
    // This brings the sum to twelve hours, 6 WIFI and 6 BLUETOOTH, which are logged at once as
    // 50/50; mobile then counts as DISCONNECTED.
    become(6, ConnectivityManager.TYPE_MOBILE);
    become(1, WIFI);
    // Only the mobile hour is summed since, so shutdown logs DISCONNECTED=100 while WIFI is still
    // at zero time.
    send(SHUTDOWN);
    assertEquals(List.of(
        "CONNECTIVITY_STATE_PERCENTAGE DISCONNECTED=0,WIFI=50,BLUETOOTH=50",
        "CONNECTIVITY_STATE_TIME DISCONNECTED=0,WIFI=21600000,BLUETOOTH=21600000",
        "CONNECTIVITY_STATE_PERCENTAGE DISCONNECTED=100,WIFI=0,BLUETOOTH=0",
        "CONNECTIVITY_STATE_TIME DISCONNECTED=3600000,WIFI=0,BLUETOOTH=0"), stateEvents());
  }
}
