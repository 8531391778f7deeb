/*
 * Wraps a native phone audio library. staticInitialize loads it, and start() creates a native peer
 * once, sets its logging and starts the stack. stop() stops the stack and frees the peer, so a
 * later start() makes a new one. The microphone, playback, read and write methods pass straight
 * through to native code.
 */
package com.google.glass.bluetooth.headset;

import android.content.Context;
import android.util.Log;

import com.google.glass.util.Labs;

/**
 * A JNI wrapper to the phone stack.
 */
class PhoneNativeWrapper {

  /**
   * The native methods are only bound once the library is loaded, so this has to run before any
   * other method here is used.
   */
  public static void staticInitialize(Context context) {
    System.loadLibrary("gcomm_jni");
    Log.d(TAG, "Initializing library " + nativeStaticInitialize(context));
  }

  private static final String PHONE_AEC_LOG_PATH = "/sdcard/recorded_audio/phone.aec";

  private static final String TAG = PhoneNativeWrapper.class.getSimpleName();

  private static final String PHONE_NATIVE_LOG_LEVEL = "WARN";
  private static final String PHONE_NATIVE_LOG_FILTER = "";

  /** Pointer to C++ peer glue object. */
  private volatile long nativePeerObject = 0L;

  public void start() {
    Log.d(TAG, "start()");
    String phoneNativeLogFilter = PHONE_NATIVE_LOG_FILTER;
    // The peer is created only when none exists, so repeated start() calls reuse it and just run
    // nativeStart() again; logging is set once per peer.
    if (0 == nativePeerObject) {
      nativePeerObject = nativePeerCreate();
      if (Labs.isEnabled(Labs.Feature.PHONE_AEC_LOG)) {
        // With the PHONE_AEC_LOG Labs feature on, the filter becomes the base filter followed by "
        // recordEC " and the log path.
        phoneNativeLogFilter += " recordEC " + PHONE_AEC_LOG_PATH;
      }
      setLogging(PHONE_NATIVE_LOG_LEVEL, phoneNativeLogFilter);
    }
    nativeStart();
  }

  public void stop() {
    Log.d(TAG, "stop()");
    // nativeStop() runs even when no peer exists. The peer is then freed and its handle reset to
    // 0, so the next start() creates a new one.
    nativeStop();
    if (0 != nativePeerObject) {
      nativePeerDestroy(nativePeerObject);
      nativePeerObject = 0L;
    }
  }

  public void startMicrophone() {
    Log.d(TAG, "startMicrophone()");
    nativeStartMicrophone();
  }

  public void stopMicrophone() {
    Log.d(TAG, "stopMicrophone()");
    nativeStopMicrophone();
  }

  public void startPlayback() {
    Log.d(TAG, "startPlayback()");
    nativeStartPlayback();
  }

  public void stopPlayback() {
    Log.d(TAG, "stopPlayback()");
    nativeStopPlayback();
  }

  public int read(byte[] buffer) {
    return nativeRead(buffer);
  }

  public void write(byte[] buffer, int count) {
    nativeWrite(buffer, count);
  }

  public void setLogging(String logLevel, String logFilter) {
    Log.d(TAG, "setLogging: " + logLevel + " " + logFilter);
    nativeSetLogging(logLevel, logFilter);
  }

  private native static boolean nativeStaticInitialize(Context c);

  private native long nativePeerCreate();

  private native void nativePeerDestroy(long peer);

  private native void nativeStart();

  private native void nativeStop();

  private native void nativeStartPlayback();

  private native void nativeStopPlayback();

  private native void nativeStartMicrophone();

  private native void nativeStopMicrophone();

  private native int nativeRead(byte[] buffer);

  private native void nativeWrite(byte[] buffer, int count);

  private native void nativeSetLogging(String level, String filter);
}
