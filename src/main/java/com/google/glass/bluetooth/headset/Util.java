/*
 * Static helpers that close a Closeable or join a Thread, treating null as nothing to do and
 * logging failures under the given tag instead of throwing.
 */
package com.google.glass.bluetooth.headset;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class Util {

  private Util() {
  }

  public static void join(Thread thread, String tag, String errorMessage) {
    if (thread != null) {
      try {
        thread.join();
      } catch (InterruptedException e) {
        Log.e(tag, errorMessage, e);
      }
    }
  }

  public static void close(Closeable closeable, String tag, String resourceName) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        Log.e(tag, resourceName, e);
      }
    }
  }

}
