/*
 * Checks under Robolectric that launching JumpstartActivity starts the Glass Bluetooth service by
 * its explicit component, shows a toast saying so and then finishes.
 */
package net.jalrerex.jumpstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JumpstartActivityTest {
  @Test
  public void launchForcesTheServiceStartAndFinishes() {
    // setup() runs the activity through create, start and resume.
    Activity activity = Robolectric.buildActivity(JumpstartActivity.class).setup().get();
    // The shadow application records each service start, so this reads the intent the activity
    // sent.
    assertEquals(new ComponentName("com.google.glass.bluetooth",
            "com.google.glass.bluetooth.GlassBluetoothService"),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
    assertEquals("Forced start of Glass Bluetooth service", ShadowToast.getTextOfLatestToast());
    // True once the activity has called finish().
    assertTrue(activity.isFinishing());
  }
}
