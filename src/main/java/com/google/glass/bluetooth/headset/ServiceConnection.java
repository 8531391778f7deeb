/*
 * Runs one hands-free AT command session over a Bluetooth input/output stream pair, using a reader
 * thread and a writer thread. The reader parses each incoming result: final OK, ERROR and +CME
 * ERROR results go onto responseQueue, and unsolicited codes update indicator state or go to the
 * listener. The writer takes queued commands one at a time, writes each one, then blocks for the
 * next queued response before calling that command's onResponse. This keeps at most one command
 * outstanding and pairs responses with commands purely by order. start() launches both threads and
 * queues the handshake; terminate() stops them, and the last thread to end reports onDisconnected.
 */
package com.google.glass.bluetooth.headset;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;
import com.google.glass.util.Assert;
import com.google.glass.util.Labs;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class ServiceConnection {

  // @formatter:off
  /*
   * Hands-free supported features, reported to the AG with AT+BRSF.
   */
  private static final int HF_FEATURE_ECHO_CANCELLATION = 1;
  /**
   * Each feature is a distinct bit, so a feature set is the OR of its flags, as in
   * getHandsFreeFeatures.
   */
  private static final int HF_FEATURE_CALL_WAITING = 2;
  // When enabled the AG will send a calling line identification (+CLIP) notification to the
  // HF when a voice call is received from the network.
  private static final int HF_FEATURE_CALL_LINE_IDENTIFICATION = 4;
  private static final int HF_FEATURE_VOICE_RECOGNITION = 8;
  private static final int HF_FEATURE_REMOTE_VOLUME_CONTROL = 16;
  private static final int HF_FEATURE_ENHANCED_CALL_STATUS = 32;
  private static final int HF_FEATURE_ENHANCED_CALL_CONTROL = 64;

  /*
   * Audio gateway supported features, received in the +BRSF response.
   */
  private static final int AG_FEATURE_THREE_WAY_CALLING = 1;
  /**
   * These bits are tested against the integer carried by +BRSF; within this class only the in-band
   * ring bit is read.
   */
  private static final int AG_FEATURE_ECHO_CANCELLATION = 2;
  @VisibleForTesting
  static final int AG_FEATURE_VOICE_RECOGNITION = 4;
  private static final int AG_FEATURE_IN_BAND_RING_TONE = 8;
  private static final int AG_FEATURE_ATTACH_VOICE_TAG = 16;
  private static final int AG_FEATURE_REJECT_CALL = 32;
  private static final int AG_FEATURE_ENHANCED_CALL_STATUS = 64;
  private static final int AG_FEATURE_ENHANCED_CALL_CONTROL = 128;
  private static final int AG_FEATURE_EXTENDED_ERROR_CODES = 256;
  // @formatter:on

  private static final String TAG = ServiceConnection.class.getSimpleName();

  /**
   * Compared with indicator names learned from +CIND; only these two indicators are forwarded to
   * the listener.
   */
  @VisibleForTesting
  static final String INDICATOR_CALL = "call";
  @VisibleForTesting
  static final String INDICATOR_CALL_SETUP = "callsetup";

  /**
   * Filled by sendCommand from any thread and drained in order by the writer thread; it is
   * unbounded, so adding never blocks.
   */
  private final LinkedBlockingQueue<Command> commandQueue = new LinkedBlockingQueue<Command>();
  /**
   * Filled by the reader with final results only; the writer takes one entry per command it has
   * written.
   */
  private final LinkedBlockingQueue<AtResult> responseQueue = new LinkedBlockingQueue<AtResult>();

  private final BluetoothDevice device;
  /**
   * Closed only in terminate(); the streams given with it are closed by the threads that use them.
   */
  private final Closeable socket;
  /**
   * Loop condition for both threads: start() sets it, and terminate() clears it, whether called
   * directly or by the reader after a read failure.
   */
  private AtomicBoolean shouldRun = new AtomicBoolean(false);
  /**
   * Ensures onDisconnected fires once even though both threads call threadEnded.
   */
  private final AtomicBoolean disconnectReported = new AtomicBoolean(false);
  private final WriterThread writerThread;
  private final ReaderThread readerThread;
  private final ServiceConnectionListenerHandler listener;

  /**
   * Builds the threads and the result parser but starts nothing. The listener is wrapped in a
   * Handler built on this thread, so this thread needs a Looper, and callbacks arrive on it.
   */
  public ServiceConnection(InputStream inputStream, OutputStream outputStream, Closeable socket,
      BluetoothDevice device, ServiceConnectionListener listener) throws IOException {
    this.socket = socket;
    this.device = device;
    this.writerThread = new WriterThread(outputStream);
    this.readerThread = new ReaderThread(inputStream);
    this.listener = new ServiceConnectionListenerHandler(listener);
  }

  /**
   * Dump the state of this object and it's internal threads.. The output data is human readable,
   * but it is not a stable API and should not be parsed programatically.
   */
  public void dump(PrintWriter writer) {
    writer.println(TAG + " shouldRun: " + shouldRun);
    if (writerThread != null) {
      writerThread.dump(writer);
    } else {
      writer.println(TAG + " writerThread was null.");
    }

    if (readerThread != null) {
      readerThread.dump(writer);
    } else {
      writer.println(TAG + " readerThread was null.");
    }

    // Dump the work queues.
    writer.println(TAG + " commandQueue: " + TextUtils.join(", ", commandQueue));
    // Entries here are final results the writer has not yet taken for a written command.
    writer.println(TAG + " responseQueue: " + TextUtils.join(", ", responseQueue));
  }

  private static void log(String msg) {
    Log.i(TAG, msg);
  }

  /**
   * shouldRun must be set before the threads start, or their loops would exit at once. Calling
   * this twice makes Thread.start throw.
   */
  public void start() {
    shouldRun.set(true);
    readerThread.start();
    writerThread.start();
    // The handshake only enqueues commands, so it works whether or not the writer has reached its
    // first take.
    sendHandshake();
  }

  /**
   * The reader calls this again when a read fails, so it can run twice; closing an already closed
   * Closeable has no effect by its contract.
   */
  public void terminate() {
    shouldRun.set(false);
    Util.close(socket, TAG, "Bluetooth socket");
    readerThread.interrupt();
    // Interrupting the writer makes a blocked take on either queue throw, which ends its loop.
    writerThread.interrupt();
  }

  public boolean getShouldRun() {
    return shouldRun.get();
  }

  /**
   * Both threads call this as they finish. onDisconnected is reported once, by the first that finds
   * neither thread still running.
   */
  private void threadEnded() {
    // getAndSet is evaluated only once both threads report stopped, so the flag is not consumed
    // early, and only one caller sees false.
    if (!readerThread.isRunning() && !writerThread.isRunning()
        && !disconnectReported.getAndSet(true)) {
      Log.i(TAG, "reader and writer threads have completed");
      listener.onDisconnected(device);
    }
  }

  private class ReaderThread extends Thread {

    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtResultParser resultParser;
    /**
     * Replaced by each well-formed +CIND result and used only on the reader thread; +CIEV updates
     * are dropped while it is null.
     */
    private IndicatorList indicators;

    public ReaderThread(InputStream inputStream) throws IOException {
      super("ServiceConnection Reader");
      resultParser = new AtResultParser(inputStream);
    }

    @Override
    public void run() {
      running.set(true);
      try {
        while (getShouldRun()) {
          // Blocks until a full result is parsed; shouldRun is rechecked only between results.
          AtResult result = resultParser.getNextResult();
          log("Received response: " + result);
          handleResponse(result);
        }
      } catch (IOException e) {
        Log.i(getTag(), "Received IO exception, terminating.", e);
        // A read failure also stops the writer, because terminate clears shouldRun and interrupts
        // it.
        terminate();
      } finally {
        Util.close(resultParser, TAG, "resultParser");
        if (!getShouldRun()) {
          // TODO: Add a state that this is expected, vs unexpected.
          Log.e(getTag(), "Ended unexpectedly.");
        }
        // Cleared before threadEnded so that check sees this thread as finished.
        running.set(false);
        threadEnded();
      }
    }

    /**
     * Final results unblock the writer via responseQueue, and every other recognised code is
     * turned into listener callbacks; unknown codes are only logged.
     */
    private void handleResponse(AtResult result) {
      String command = result.getCommand();
      if (OK.equals(command) || ERROR.equals(command)) {
        responseQueue.add(result);
      } else if (command.equals("+CME ERROR")) {
        Log.i(TAG, "Got call error: " + result);
        responseQueue.add(result);
        int errorCode = -1;
        if (result.hasValue()) {
          errorCode = (Integer) result.getValue();
        }
        listener.onError(errorCode);
      } else if (command.equals("+CIND")) {
        CindAtResult cindResult = new CindAtResult(result);
        if (!cindResult.isWellFormed()) {
          Log.e(TAG, "Malformed indicator info response: " + cindResult);
          return;
        }
        // Both AT+CIND=? and AT+CIND? produce +CIND results, and each well-formed one replaces the
        // list.
        indicators = cindResult.getIndicatorList();
      } else if (command.equals("+CIEV")) {
        CievAtResult cievResult = new CievAtResult(result);
        if (!cievResult.isWellFormed()) {
          Log.e(TAG, "Malformed indicator response: " + cievResult);
          return;
        }
        Log.d(TAG, "indicator value changed indicatorIndex=" + cievResult.getIndicatorIndex()
            + " value=" + cievResult.getIndicatorValue());

        if (indicators == null) {
          Log.e(TAG, "No indicator information.");
          return;
        }

        int indicatorIndex = cievResult.getIndicatorIndex();
        // +CIEV carries only an index, so the +CIND list is needed to map it to an indicator name.
        Indicator indicator = indicators.getIndicator(indicatorIndex);
        if (indicator == null) {
          Log.e(TAG, "Dropping null indicator at index " + indicatorIndex);
          return;
        }

        int value = cievResult.getIndicatorValue();
        // The value is stored for every indicator, even those not forwarded below.
        indicator.setValue(value);

        String name = indicator.getName();
        Log.d(TAG, "Indicator " + name + " changed: " + value);

        if (INDICATOR_CALL.equals(name)) {
          listener.onCallStateChanged(value);
        } else if (INDICATOR_CALL_SETUP.equals(name)) {
          listener.onCallSetupStateChanged(value);
        }
      } else if (command.equals("+CLIP")) {
        ClipAtResult clipResult = new ClipAtResult(result);
        if (!clipResult.isWellFormed()) {
          Log.e(TAG, "Malformed caller ID response: " + clipResult);
          return;
        }
        listener.onCallerIdChanged(clipResult.getCallerId());
      } else if (command.equals("+CLCC")) {
        ClccAtResult clccResult = new ClccAtResult(result);
        if (!clccResult.isWellFormed()) {
          Log.e(TAG, "Malformed caller ID response as object: " + clccResult);
          return;
        }
        listener.onCallerIdChanged(clccResult.getCallerId());
      } else if (command.equals("+VGS")) {
        // Only an Integer value is forwarded as a volume; any other result is logged and dropped.
        if (result.hasValue() && result.getValue() instanceof Integer) {
          listener.onSpeakerVolume((Integer) result.getValue());
        } else {
          Log.e(TAG, "Malformed speaker gain change response: " + result);
        }
      } else if (command.equals("RING")) {
        listener.onRing();
      } else if (command.equals("+BRSF")) {
        if (!result.hasValue()) {
          Log.e(TAG, "Missing value from +BSRF");
          return;
        }
        int agFeatures = (Integer) result.getValue();
        Log.i(TAG, "AG Supported Features: " + agFeatures);
        // For example, features 9 (8|1) give 9 & 8 = 8, so in-band ring is on; features 7 give 0,
        // so it is off.
        boolean inBandRing = (agFeatures & AG_FEATURE_IN_BAND_RING_TONE) != 0;
        listener.onInBandRingChanged(inBandRing);
      } else {
        Log.i(TAG, "Unhandled result: " + result);
      }

    }

    /**
     * include in dump
     */
    protected void dump(PrintWriter writer) {
      writer.println(TAG + " readerThread.isRunning: " + isRunning());
    }

    public boolean isRunning() {
      return running.get();
    }

    private String getTag() {
      return TAG + "/readerThread";
    }
  }

  private class WriterThread extends Thread {

    private final AtomicBoolean running = new AtomicBoolean();
    private final DataOutputStream outputStream;
    /**
     * The command being written or awaiting its response, null between commands; dump reads it
     * from another thread.
     */
    protected Command command;

    public WriterThread(OutputStream outputStream) throws IOException {
      super("ServiceConnection Writer");
      this.outputStream = new DataOutputStream(outputStream);
    }

    @Override
    public void run() {
      running.set(true);
      try {
        while (getShouldRun()) {
          log("Waiting for next command...");
          command = commandQueue.take();
          AtResult result = null;
          try {
            log("Sending command: " + command.getCommand());
            // AT commands end with a carriage return. writeBytes emits only the low byte of each
            // char, which covers ASCII command text.
            outputStream.writeBytes(command.getCommand() + "\r");
            outputStream.flush();
            // Waits for the next final result the reader queues, whatever command produced it.
            result = responseQueue.take();
            log("Got response: " + result);
          } catch (IOException e) {
            Log.w(TAG, "Error writing AT command: " + command.getCommand(), e);
          } finally {
            // Runs on a write failure and also when an interrupt hits the response wait, giving
            // onResponse null in both cases. For AT+CMEE=1, onConnected is then still reported.
            command.onResponse(result);
            command = null;
          }
        }
      } catch (InterruptedException e) {
        Log.i(getTag(), "Received interrupt, terminating.", e);
      } finally {
        // Closing here releases the output side when the loop ends for any reason.
        Util.close(outputStream, getTag(), "outputStream");
        if (!getShouldRun()) {
          // TODO: Add a state that this is expected, vs unexpected.
          Log.e(getTag(), "Ended unexpectedly.");
        }
        running.set(false);
        threadEnded();
      }
    }

    protected void dump(PrintWriter writer) {
      if (command != null) {
        writer.println(TAG + " writerThread.command: " + command.getCommand());
      } else {
        writer.println(TAG + " writerThread.command was null.");
      }
      writer.println(TAG + " writerThread.isRunning: " + isRunning());
    }

    public boolean isRunning() {
      return running.get();
    }

    private String getTag() {
      return TAG + "/writerThread";
    }
  }

  /**
   * Pairs an AT command string with a callback that the writer runs once the command's response
   * arrives or the write fails.
   */
  private abstract class Command {
    private final String command;

    public Command(String command) {
      this.command = command;
      // TODO: It would be nice to have Assert.checkArgument here.
      Assert.assertTrue(!TextUtils.isEmpty(this.command));
    }

    public String getCommand() {
      return command;
    }

    /**
     * Called with the response to this command, or null if writing the command failed.
     */
    public abstract void onResponse(AtResult result);

    /**
     * Lets dump list queued commands as their AT strings.
     */
    @Override
    public String toString() {
      return command;
    }
  }

  /**
   * For commands whose response is not needed: the callback ignores it.
   */
  private void sendCommand(String command) {
    sendCommand(new Command(command) {
      @Override
      public void onResponse(AtResult result) {
      }
    });
  }

  private void sendCommand(Command command) {
    commandQueue.add(command);
  }

  /**
   * The writer sends these in order, one at a time. Because AT+CMEE=1 is last and its callback
   * reports onConnected, the listener hears of the connection only after every earlier handshake
   * command has been answered.
   */
  private void sendHandshake() {
    sendCommand("AT+BRSF=" + getHandsFreeFeatures());
    sendCommand("AT+CIND=?");
    sendCommand("AT+CIND?");

    // enable indicator notifications
    // CMER = AT Command Mode Event Reporting
    // mode=3 : forward unsolicited result codes directly to the terminal
    // keypad=0 : do not forward keypad event
    // display=0 : do not forward display event
    // indicator=1 : forward indicator events
    sendCommand("AT+CMER=3,0,0,1");

    // AT+NREC=0 is sent only when the lab feature is off, so the AG's own noise and echo reduction
    // is turned off only in that case.
    final boolean enableNoiseAndEchoCancel = Labs.isEnabled(Labs.Feature.CALL_NOISE_CANCEL);
    if (!enableNoiseAndEchoCancel) {
      sendCommand("AT+NREC=0");
    }
    // enable caller ID
    sendCommand("AT+CLIP=1");
    // enable extended error codes

    sendCommand(new Command("AT+CMEE=1") {
      @Override
      public void onResponse(@SuppressWarnings("unused") AtResult result) {
        listener.onConnected(device);
      }
    });
  }

  /**
   * 1 | 4 | 8 | 16 = 29, so the handshake sends AT+BRSF=29.
   */
  private int getHandsFreeFeatures() {
    return HF_FEATURE_ECHO_CANCELLATION |
        HF_FEATURE_CALL_LINE_IDENTIFICATION |
        HF_FEATURE_VOICE_RECOGNITION |
        HF_FEATURE_REMOTE_VOLUME_CONTROL;
  }

  public void acceptCall() {
    sendCommand("ATA");
  }

  public void rejectCall() {
    sendCommand("AT+CHUP");
  }

  public void dial(String number) {
    // The number is placed as given between ATD and the trailing semicolon.
    sendCommand("ATD" + number + ";");
  }

  public void redial() {
    sendCommand("AT+BLDN");
  }

  public void startVoiceRecognition(boolean useGoogleNow) {
    // The flag is sent as 1 or 0.
    sendCommand("AT+BVRA=" + (useGoogleNow ? "1" : "0"));
  }

  public void reportSpeakerGain(int gain) {
    sendCommand("AT+VGS=" + gain);
  }

  public void reportMicrophoneGain(int gain) {
    sendCommand("AT+VGM=" + gain);
  }

  public void listCurrentCalls() {
    // The +CLCC results that come back are turned into caller ID callbacks by handleResponse.
    sendCommand("AT+CLCC");
  }
}
