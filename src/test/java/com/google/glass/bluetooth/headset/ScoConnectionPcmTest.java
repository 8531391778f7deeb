package com.google.glass.bluetooth.headset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.SystemProperties;

import com.google.glass.bluetooth.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SCO audio with lab BLUETOOTH_PCM on. ScoConnection reads the lab once, when its class loads, so
 * this runs in a JVM of its own (pom.xml) and sets the lab before the service first loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoConnectionPcmTest {
  private final ScoConnectionTest sco = new ScoConnectionTest();

  @After
  public void destroy() {
    sco.destroy();
  }

  private static String nativeCall(Thread thread) {
    StackTraceElement[] stack = thread.getStackTrace();
    return stack.length > 0 && stack[0].isNativeMethod() ? stack[0].getMethodName() : null;
  }

  @Test(timeout = 60000)
  public void pcmLabRunsTheThreadsOnBtscopcmUntilItIsStopped() throws Exception {
    SystemProperties.set("glass.labs.bluetooth_pcm", "true");
    sco.boot(true);
    BluetoothSocket socket = sco.phoneConnects();
    Thread reader = (Thread) sco.sco("readerThread");
    Thread writer = (Thread) sco.sco("writerThread");
    ScoConnectionTest.await(() -> "nativePhoneCallOutStart".equals(nativeCall(reader))
        && "nativePhoneCallInStart".equals(nativeCall(writer)));
    // The audio goes through the PCM interface, not the socket.
    assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    Host.setBluetooth(false);
    assertFalse(reader.isAlive() || writer.isAlive());
  }
}
