package com.google.glass.bluetooth.headset;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.glass.hidden.HiddenBluetoothAdapter;
import com.google.glass.hidden.HiddenBluetoothDevice;
import com.google.glass.logging.GlassError;
import com.google.glass.util.BluetoothHelper;
import com.google.glass.util.Labs;
import com.google.glass.util.RetryStrategy;
import com.google.glass.util.SafeBroadcastReceiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A SCO connection for full-duplex audio, to local microphone and the speaker
 * on the phone. This supports only a single simultaneous connection.
 */
class ScoConnection implements Closeable {
  private static final String ACTION_SET_AUDIO_GAIN = "com.google.glass.ACTION_SET_AUDIO_GAIN";

  private static final String EXTRA_AUDIO_GAIN = "gain";

  private static final double DEFAULT_AUDIO_GAIN = 3.0;

  private static final String TAG = ScoConnection.class.getSimpleName();

  private static final boolean USE_BLUETOOTH_PCM_INTERFACE =
      Labs.isEnabled(Labs.Feature.BLUETOOTH_PCM);

  /**
   * The retry strategy for acquiring the microphone.
   */
  private static final RetryStrategy MIC_ACQUIRE_RETRY_STRATEGY =
      RetryStrategy.exponentialBackoff(100 /* initialDelayMillis */, 2 /* backoffFactor */,
          8 /* maxAttempts */);

  // Size of the audio packets read and written on the SCO link.
  private static final int SCO_MTU = 60; // bytes

  private static final int SAMPLING_RATE_HZ = 8000;

  private final Context context;

  private AsyncBluetoothServerSocket listenSocket;

  private BluetoothSocket socket;

  private BluetoothPcmInterfaceWrapper bluetoothPcmInterfaceWrapper;

  private PhoneNativeWrapper phoneNativeWrapper;

  private AtomicBoolean socketClosed = new AtomicBoolean();

  private Thread readerThread;

  private Thread writerThread;

  private final Handler handler;

  /**
   * True if this objects is in the "enabled" state. In the disabled state,
   * accepted connections are dropped and no outgoing connections are made.
   */
  private boolean isEnabled;

  /**
   * Audio gain: 1.0 = no change, and the range is from 0.0 to double max.
   */
  private double audioGain;

  /**
   * Number of times the reader thread has terminated or restarted, for
   * debugging purposes.
   */
  private int readerThreadExitCount;

  /**
   * Number of time the writer thread has terminated or restarted, for
   * debugging purposes.
   */
  private int writerThreadExitCount;

  public ScoConnection(Context context) {
    this.context = context;
    handler = new Handler(context.getMainLooper());
    audioGain = DEFAULT_AUDIO_GAIN;
    // Registered for the object's lifetime, so the gain can be changed by broadcast at any time.
    setAudioGainReceiver.register(context, new IntentFilter(ACTION_SET_AUDIO_GAIN));
    isEnabled = true;
    // The native phone wrapper is set up only when the PCM interface lab feature is off. Otherwise
    // the PCM wrapper is used per connection.
    if (!USE_BLUETOOTH_PCM_INTERFACE) {
      PhoneNativeWrapper.staticInitialize(context);
    }
  }

  /**
   * Starts listening for incoming SCO connections.
   */
  public void listen() {
    Log.d(TAG, "Listen called");
    if (listenSocket != null) {
      // Only one listen socket may exist at a time.
      throw new IllegalStateException("listen called while the listen socket is running");
    }
    if (readerThread != null || writerThread != null) {
      Log.d(TAG, "Invalid state: reader and/or writer thread are not null. "
          + "Closing them and starting a new listening thread.");
      // Attempts to recover from this state. We should really prevent this...
      close();
    }
    BluetoothServerSocket ss = HiddenBluetoothAdapter.listenUsingScoOn();
    listenSocket = new AsyncBluetoothServerSocket(ss, new AsyncBluetoothServerSocket.Listener() {
      @Override
      public void onSocketAccepted(BluetoothSocket socket) {
        // Check again here, in case the headset has been disabled or the
        // listen socket closed.
        if (!isEnabled || listenSocket == null) {
          Log.d(TAG, "Currently disabled, dropping SCO connection.");
          try {
            // Do a dummy read/write before closing the socket.
            socket.getInputStream().read();
            socket.getOutputStream().write(0);
          } catch (IOException e) {
          } finally {
            Util.close(socket, TAG, "socket");
          }
          return;
        }
        handleNewConnection(socket);
      }
    });
  }

  /**
   * Attempts to initiate SCO connection to the specified device.
   */
  public void connect(BluetoothDevice device) {
    if (!isEnabled) {
      Log.i(TAG, "Not connecting SCO to " + BluetoothHelper.loggableDevice(device)
          + " because headset is disabled.");
      return;
    }
    BluetoothSocket socket = null;
    try {
      socket = HiddenBluetoothDevice.createScoSocket(device);
      socket.connect();
    } catch (IOException e) {
      Log.e(TAG, "Exception connecting a SCO socket to " + BluetoothHelper.loggableDevice(device), e);
      Util.close(socket, TAG, "socket");
      return;
    }
    handleNewConnection(socket);
  }

  /**
   * Preconditions: no socket is assigned and neither audio thread exists. This may block the
   * calling thread while it waits for the microphone. On failure the socket is closed and the
   * listen socket keeps running.
   */
  private void handleNewConnection(BluetoothSocket socket) {
    if (this.socket != null) {
      throw new IllegalStateException("socket is already assigned");
    }
    if (readerThread != null || writerThread != null) {
      throw new IllegalStateException("audio reader/writer threads still active");
    }

    boolean isMicrophoneAvailable = false;
    // Each failed check sleeps for the strategy's delay before the next attempt.
    for (int retryCount = 0; MIC_ACQUIRE_RETRY_STRATEGY.tryAgain(retryCount); retryCount++) {
      isMicrophoneAvailable = checkMicrophoneAvailability();
      if (isMicrophoneAvailable) {
        break;
      }
      int retryDelay = MIC_ACQUIRE_RETRY_STRATEGY.getDelayMillis(retryCount);
      if (retryDelay > 0) {
        try {
          Thread.sleep(retryDelay);
        } catch (InterruptedException e) {
          Log.e(TAG, "Waiting for microphone to be come available was interrupted");
        }
      }
    }

    if (!isMicrophoneAvailable) {
      // The microphone is not available. This reports a user error and
      // reroutes audio back to the phone.
      Log.w(TAG, "Could not acquire the microphone in 10 attempts; rerouting audio to phone.");
      GlassError.report(context.getApplicationContext(), GlassError.AUDIO_CONTENTION_ERROR);
      Util.close(socket, TAG, "socket");
    } else {
      this.socket = socket;
      // This resets the close guard so the new socket is closed exactly once later.
      socketClosed.set(false);

      if (!USE_BLUETOOTH_PCM_INTERFACE) {
        phoneNativeWrapper = new PhoneNativeWrapper();
        phoneNativeWrapper.start();
      } else {
        bluetoothPcmInterfaceWrapper = new BluetoothPcmInterfaceWrapper();
      }

      // Both threads exist before either starts, so onThreadTerminated can match whichever one
      // finishes first.
      readerThread = new AudioReaderThread();
      writerThread = new AudioWriterThread();
      readerThread.start();
      writerThread.start();

      // Once we have an established link, stop listening.
      Util.close(listenSocket, TAG, "listenSocket");
      listenSocket = null;
    }
  }

  /**
   * Checks to ensure that the microphone is available.
   *
   * @return if the microphone can be recorded from on the device.
   */
  private boolean checkMicrophoneAvailability() {
    boolean result = false;
    int bufferSize = AudioRecord.getMinBufferSize(
        SAMPLING_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    byte[] buffer = new byte[SCO_MTU];

    AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        SAMPLING_RATE_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    audioRecord.startRecording();
    // Try reading some data. We expect this to error if the microphone is in use elsewhere.
    int length = audioRecord.read(buffer, 0, buffer.length);
    // The record worked if the microphone returns the correct amount of data.
    if (length == buffer.length) {
      result = true;
    }
    audioRecord.stop();
    audioRecord.release();
    return result;
  }

  /**
   * Closes the socket and stops the reader and writer threads.
   */
  @Override
  public void close() {
    Util.close(listenSocket, TAG, "listenSocket");
    listenSocket = null;

    // The flag makes sure the socket is closed once, whether close() or onThreadTerminated gets
    // here first.
    if (!socketClosed.getAndSet(true)) {
      Util.close(socket, TAG, "socket");
      socket = null;
    } else {
      Log.w(TAG, "Socket was already closed.");
    }

    if (bluetoothPcmInterfaceWrapper != null) {
      bluetoothPcmInterfaceWrapper.nativePhoneCallAllStop();
    }

    // The socket is already closed at this point, so the blocking stream calls in both threads can
    // end and these joins can return.
    Util.join(readerThread, TAG, "readerThread");
    Util.join(writerThread, TAG, "writerThread");
    readerThread = null;
    writerThread = null;
    // The threads' posted onThreadTerminated calls would match neither thread now: drop them, and
    // stop the native wrapper here as they would have.
    handler.removeCallbacksAndMessages(null);
    if (phoneNativeWrapper != null) {
      phoneNativeWrapper.stop();
    }
  }

  /**
   * Dumps the state of the current SCO connection, if present, for debugging.
   */
  public void dump(PrintWriter writer) {
    writer.println("ScoConnection isEnabled: " + isEnabled);
    writer.println("ScoConnection audioGain: " + audioGain);
    writer.printf("ScoConnection thread exit count: reader %d, writer %d\n",
        readerThreadExitCount, writerThreadExitCount);
    writer.println("ScoConnection.AudioReaderThread: " + readerThread);
    writer.println("ScoConnection.AudioWriterThread: " + writerThread);
  }

  /**
   * Enables SCO connections.
   */
  void enable() {
    isEnabled = true;
  }

  /**
   * Disables SCO connections.
   */
  void disable() {
    isEnabled = false;
  }

  /**
   * Handle the termination or restart of the {@link AudioReaderThread} and
   * {@link AudioWriterThread} (they terminate as a pair).
   */
  private void onThreadTerminated(Thread t) {
    if (t != readerThread && t != writerThread) {
      throw new IllegalArgumentException("invalid thread: " + t);
    }

    if (!socketClosed.getAndSet(true)) {
      Log.d(TAG, "Closing audio socket.");
      Util.close(socket, TAG, "socket");
      socket = null;
    } else {
      Log.w(TAG, "Socket was already closed.");
    }

    if (t == readerThread) {
      Log.d(TAG, "Joining reader thread.");
      Util.join(readerThread, TAG, "readerThread");
      readerThread = null;
    } else if (t == writerThread) {
      Log.d(TAG, "Joining writer thread.");
      Util.join(writerThread, TAG, "writerThread");
      writerThread = null;
    }

    Log.d(TAG, "Join finished");

    // Called on every thread exit, so native PCM calls stop as soon as either direction ends.
    if (bluetoothPcmInterfaceWrapper != null) {
      bluetoothPcmInterfaceWrapper.nativePhoneCallAllStop();
    }

    // The native wrapper is stopped only after both threads are gone, because each thread uses it
    // until it exits.
    if (readerThread == null && writerThread == null && phoneNativeWrapper != null) {
      phoneNativeWrapper.stop();
    }

    // If both threads are stopped (indicating that the SCO connection has been
    // terminated from either side), then relisten for another connection.
    if (readerThread == null && writerThread == null) {
      listen();
    }
  }

  /**
   * Reads audio from the SCO socket and plays it back.
   */
  private class AudioReaderThread extends Thread {

    private AudioTrack audioTrack = null;

    @Override
    public void run() {
      setName(ScoConnection.class.getSimpleName() + ".AudioReaderThread");
      setPriority(Thread.MAX_PRIORITY);
      if (!USE_BLUETOOTH_PCM_INTERFACE) {
        InputStream in = null;
        // The field is read once here, since close() or onThreadTerminated may null it while this
        // thread runs.
        BluetoothSocket cachedSocket = socket;
        try {
          if (cachedSocket == null) {
            Log.w(TAG, "SCO socket is closed");
          } else {
            in = cachedSocket.getInputStream();
            Log.d(TAG, "Audio reader thread started.");
            startPlayback();
            audioPump(in);
          }
        } catch (IOException e) {
          Log.e(TAG, "Exception starting reads from audio socket: ", e);
        } finally {
          Util.close(in, TAG, "input stream");
          stopPlayback();
        }
      } else {
        // In this mode the thread lives only as long as the native call. Its return ends the
        // thread and triggers onThreadTerminated.
        int retCode = bluetoothPcmInterfaceWrapper.nativePhoneCallOutStart();
        Log.d(TAG, "bluetoothPcmInterfaceWrapper.nativePhoneCallOutStart() returned: " + retCode);
      }
      readerThreadExitCount++;
      Log.d(TAG, "Audio reader thread terminating.");
      handler.post(new Runnable() {
        @Override
        public void run() {
          onThreadTerminated(AudioReaderThread.this);
        }
      });
    }

    private void audioPump(InputStream in) {
      try {
        byte[] buffer = new byte[SCO_MTU];
        while (true) {
          int length = in.read(buffer);

          // A negative length ends the pump. A zero length just reads again.
          if (length < 0) {
            Log.d(TAG, "Error reading from SCO socket: " + length);
            return;
          } else if (length > 0) {
            amplify(buffer, length);
            write(buffer, length);
          }
        }
      } catch (IOException e) {
        Log.e(TAG, "Terminating audio reader thread due to error: ", e);
      }
    }

    private void startPlayback() {
      phoneNativeWrapper.startPlayback();
    }

    private void stopPlayback() {
      phoneNativeWrapper.stopPlayback();
    }

    private void write(byte[] buffer, int length) {
      phoneNativeWrapper.write(buffer, length);
    }

    /**
     * Samples are 16-bit little-endian PCM. An odd trailing byte is left untouched, so only whole
     * samples are scaled.
     */
    private void amplify(byte[] buffer, int length) {
      if ((length % 2) != 0) {
        --length;
      }
      for (int i = 0; i < length; i += 2) {
        // The high byte keeps its sign when promoted and the low byte is masked to 0..255. For
        // example, bytes 0x00,0x10 give 4096, which a gain of 3.0 turns into 12288, written back
        // as 0x00,0x30.
        int sample = (buffer[i + 1] << 8 | (buffer[i] & 0xff));
        // The compound assignment casts the double product back to int, truncating toward zero.
        sample *= audioGain;
        // Clamping avoids wrap-around. For example, 16384 * 3.0 = 49152 is stored as 32767
        // (0xFF,0x7F), not as a negative sample.
        if (sample < Short.MIN_VALUE) {
          sample = Short.MIN_VALUE;
        } else if (sample > Short.MAX_VALUE) {
          sample = Short.MAX_VALUE;
        }
        buffer[i + 0] = (byte) (sample & 0xff);
        buffer[i + 1] = (byte) ((sample >> 8) & 0xff);
      }
    }
  }

  /**
   * Writes microphone audio to the SCO socket.
   */
  private class AudioWriterThread extends Thread {

    private Microphone mic;

    /**
     * Microphone input backed by the native phone wrapper.
     */
    private class Microphone {
      public void startMicrophone() {
        phoneNativeWrapper.startMicrophone();
      }

      public void stopMicrophone() {
        phoneNativeWrapper.stopMicrophone();
      }

      /**
       * The offset and size arguments are not passed on. The wrapper receives the whole array.
       */
      public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        return phoneNativeWrapper.read(audioData);
      }
    }

    @Override
    public void run() {
      setName(ScoConnection.class.getSimpleName() + ".AudioWriterThread");
      setPriority(Thread.MAX_PRIORITY);
      if (!USE_BLUETOOTH_PCM_INTERFACE) {
        OutputStream out = null;
        BluetoothSocket cachedSocket = socket;
        try {
          if (cachedSocket == null) {
            Log.w(TAG, "SCO socket is closed");
          } else {
              out = cachedSocket.getOutputStream();
              Log.d(TAG, "Audio writer thread started.");
              mic = new Microphone();
              mic.startMicrophone();
              pumpAudio(out);
          }
        } catch (IOException e) {
          Log.e(TAG, "Error starting writes to audio socket", e);
        } finally {
          Util.close(out, TAG, "output stream");

          // mic stays null if the output stream could not be opened, so the microphone is stopped
          // only if it was started.
          if (mic != null) {
            mic.stopMicrophone();
          }
        }
      } else {
        int retCode = bluetoothPcmInterfaceWrapper.nativePhoneCallInStart();
        Log.d(TAG, "bluetoothPcmInterfaceWrapper.nativePhoneCallInStart() returned: " + retCode);
      }
      writerThreadExitCount++;
      Log.d(TAG, "Audio writer thread terminating.");
      handler.post(new Runnable() {
        @Override
        public void run() {
          onThreadTerminated(AudioWriterThread.this);
        }
      });
    }

    private void pumpAudio(OutputStream out) {
      try {
        byte[] buffer = new byte[SCO_MTU];
        while (true) {
          int length = mic.read(buffer, 0, buffer.length);
          if (length < 0) {
            Log.d(TAG, "Error reading from mic: " + length);
            return;
          } else if (length > 0) {
            // Writes at most SCO_MTU bytes per call, so each write matches the packet size on the
            // link.
            int offset = 0;
            while (offset < length) {
              int toWrite = Math.min(SCO_MTU, length - offset);
              out.write(buffer, offset, toWrite);
              offset += toWrite;
            }
          }
        }
      } catch (IOException e) {
        Log.e(TAG, "Terminating audio writer thread", e);
      }
    }
  }

  private final SafeBroadcastReceiver setAudioGainReceiver = new SafeBroadcastReceiver() {
    @Override
    protected String getTag() {
      return TAG + "/setAudioGainReceiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (ACTION_SET_AUDIO_GAIN.equals(intent.getAction())) {
        String gainValue = intent.getStringExtra(EXTRA_AUDIO_GAIN);
        // A missing or empty extra restores the default gain. A value that is not a number, or is
        // out of range (negative), is ignored and the gain is kept.
        if (TextUtils.isEmpty(gainValue)) {
          audioGain = DEFAULT_AUDIO_GAIN;
        } else {
          try {
            double gain = Double.parseDouble(gainValue);
            if (gain >= 0) {
              audioGain = gain;
            }
          } catch (NumberFormatException e) {
            Log.w(TAG, "Ignoring audio gain that is not a number: " + gainValue);
          }
        }
        Log.d(TAG, "Set audio gain to: " + audioGain);
      }
    }
  };
}
