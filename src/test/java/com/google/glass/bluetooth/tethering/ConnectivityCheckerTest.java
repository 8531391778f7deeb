/*
 * Runs the service with the ping URL pointed at a local HTTP server that counts requests and
 * answers with the status held in answer, so a test picks success (204) or failure (500). Checks
 * are triggered by broadcasts: screen on, connectivity change and an inet-condition intent, with
 * the active network set to an up Wi-Fi network. Results are read back from UserEvent lines and
 * from the inet-condition reports logged under ConnectivityChecker. The ping runs off the main
 * thread, so awaitResults settles the host until enough results are logged.
 */
package com.google.glass.bluetooth.tethering;

import static com.google.glass.bluetooth.tethering.TetheringServiceTest.connectivity;
import static com.google.glass.bluetooth.tethering.TetheringServiceTest.logs;
import static com.google.glass.bluetooth.tethering.TetheringServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemProperties;

import com.google.glass.bluetooth.GlassBluetoothService;
import com.google.glass.bluetooth.Host;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** ConnectivityChecker in the running service; the ping URL is a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckerTest {
  private static final int WIFI = ConnectivityManager.TYPE_WIFI;
  private final AtomicInteger answer = new AtomicInteger(204);
  private final AtomicInteger pings = new AtomicInteger();
  private HttpServer server;
  private ServiceController<GlassBluetoothService> service;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, and the URL below is built from the port actually
    // bound.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      pings.incrementAndGet();
      // A response length of -1 sends only headers, with no body.
      exchange.sendResponseHeaders(answer.get(), -1);
      exchange.close();
    });
    server.start();
    SystemProperties.set("glass.ping_url", "http://127.0.0.1:" + server.getAddress().getPort());
    service = Host.start();
    // An up Wi-Fi network is active, so each check has a network type to report against.
    connectivity().setActiveNetworkInfo(TetheringServiceTest.network(WIFI, true));
  }

  @After
  public void stop() {
    service.destroy();
    server.stop(0);
  }

  private static List<String> results() {
    return logs("UserEvent", "CONNECTIVITY_CHECKER.*");
  }

  /** The inet conditions reported to ConnectivityManager (which keeps no trace of them). */
  private static List<String> reports() {
    return logs("ConnectivityChecker", "Reporting inet condition.*");
  }

  /** Waits for the ping to end and its result to come back to the main thread. */
  private static void awaitResults(int count) {
    // Has no timeout of its own; the test's 30-second timeout stops a result that never comes.
    while (results().size() < count) {
      Host.settle();
    }
  }

  private static Intent inetCondition(boolean connected) {
    return new Intent("com.google.glass.action.INET_CONDITION")
        .putExtra("is_connected", connected).putExtra("network_type", WIFI);
  }

  @Test(timeout = 30000)
  public void screenOnAndConnectivityChangePingAndReportTheResult() {
    send(new Intent(Intent.ACTION_SCREEN_ON));
    awaitResults(1);
    answer.set(500);
    send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    awaitResults(2);
    assertEquals(List.of("CONNECTIVITY_CHECKER success=1", "CONNECTIVITY_CHECKER success=0"),
        results());
    // Type 1 is TYPE_WIFI; status 100 goes with a successful ping and 0 with a failed one.
    assertEquals(List.of("Reporting inet condition type=1, status=100",
        "Reporting inet condition type=1, status=0"), reports());
    String dump = Host.dump(service.get());
    // The dump keeps the last result, here the failed ping.
    assertTrue(dump, dump.contains("the result was: false"));
  }

  @Test(timeout = 30000)
  public void inetConditionReportsOrPingsAndNoNetworkPingsNothing() throws Exception {
    send(inetCondition(true));
    // A connected inet condition is reported straight away with status 100 and sends no ping.
    assertEquals(List.of("Reporting inet condition type=1, status=100"), reports());
    assertEquals(0, pings.get());
    answer.set(500);
    // A disconnected condition triggers a ping, which fails against the 500 answer.
    send(inetCondition(false));
    awaitResults(1);
    assertEquals(List.of("CONNECTIVITY_CHECKER success=0"), results());
    // With no active network, neither the connectivity change nor screen on pings; the pause gives
    // any ping that did start time to reach the server, so the count stays at 1.
    connectivity().setActiveNetworkInfo(null);
    send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    send(new Intent(Intent.ACTION_SCREEN_ON));
    Thread.sleep(300);
    Host.settle();
    assertEquals(1, pings.get());
    assertEquals(1, results().size());
  }
}
