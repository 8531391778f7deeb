/*
 * Reuses one TetheringServiceTest instance to boot the service with a bonded phone, bring its PAN
 * link up and steer the DHCP result through a system property. With a bnep0 default route present,
 * the periodic check keeps the link up while DHCP has no result or reports ok. It disconnects the
 * phone and logs a broken-network event once the result reads failed.
 */
package com.google.glass.bluetooth.tethering;

import static com.google.glass.bluetooth.tethering.TetheringServiceTest.idle;
import static com.google.glass.bluetooth.tethering.TetheringServiceTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.SystemProperties;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs only in a network namespace whose /proc/net/route has a bnep0 default route, as a phone's
 * PAN link gives (pom.xml, profile bnep0-netns; src/test/netns/bin/java).
 */
@RunWith(RobolectricTestRunner.class)
public class Bnep0RouteTest {
  /**
   * Holds the PAN shadow, the expected PAN calls and the service, so boot, link, expect and stop
   * all act on the same state.
   */
  private final TetheringServiceTest tethering = new TetheringServiceTest();

  @After
  public void stop() {
    tethering.stop();
  }

  @Test(timeout = 60000)
  public void aHealthyLinkIsLeftUpUntilDhcpFails() throws Exception {
    BluetoothDevice phone = TetheringServiceTest.device("01");
    tethering.boot(phone, null);
    tethering.link(phone, true);
    // Thirty seconds on the main looper lets a scheduled check run; with no DHCP result the link
    // is left alone.
    idle(30); // no DHCP result yet
    SystemProperties.set("dhcp.bnep0.result", "ok");
    idle(30);
    tethering.expect("connect", phone);
    tethering.assertPanCalls();
    String dump = tethering.dump();
    assertTrue(dump, dump.contains("isTethered() = true"));
    // A further check is still scheduled while the link is tethered.
    assertTrue(dump, dump.contains("pending messages = true"));
    SystemProperties.set("dhcp.bnep0.result", "failed");
    idle(30);
    tethering.expect("disconnect", phone);
    tethering.assertPanCalls();
    // Only events starting with CONNECTIVITY_B are compared, so other UserEvent lines do not
    // matter.
    assertEquals(List.of("CONNECTIVITY_BROKEN_NETWORK"), logs("UserEvent", "CONNECTIVITY_B.*"));
  }
}
