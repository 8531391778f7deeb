package com.google.glass.bluetooth;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: boots the app on Robolectric as a device would and prints the service's dump
 * (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void bootStartsTheServiceWithItsComponents() throws Exception {
    String dump = Host.dump(Host.start().get());
    System.out.println(dump);
    assertTrue(dump, dump.contains("TetheringService device"));
    assertTrue(dump, dump.contains("GlassIdentityProfile Thread started: true"));
    assertTrue(dump, dump.contains("Singly paired device"));
    assertTrue(dump, dump.contains("HandsFreeProfile Headset service started 1 times"));
  }
}
