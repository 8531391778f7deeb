/*
 * Runs the Glass side of a Bluetooth hands-free link. It accepts RFCOMM connections on a fixed
 * channel and can also dial out to a paired phone, and each resulting socket becomes a
 * ServiceConnection that reports call events back through the ServiceConnectionListener methods.
 * Those callbacks keep callState, callSetupState, callerId and the in-band ring flag, and turn
 * them into BluetoothHeadset broadcasts, mostly only while the headset is enabled. Enabled state
 * is recomputed from don state, a Labs flag and hangout status whenever broadcasts about those
 * arrive or a call becomes idle. listen() builds the server socket, SCO connection and receivers,
 * and close() tears them down again.
 */
package com.google.glass.bluetooth.headset;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.glass.bluetooth.BluetoothHeadset;
import com.google.glass.bluetooth.BluetoothUuids;
import com.google.glass.hidden.DonState;
import com.google.glass.hidden.HiddenBluetoothAdapter;
import com.google.glass.logging.UserEventAction;
import com.google.glass.util.AsyncThreadExecutorManager;
import com.google.glass.util.BluetoothHelper;
import com.google.glass.util.HangoutHelper;
import com.google.glass.util.Labs;
import com.google.glass.util.LogHelper;
import com.google.glass.util.PhoneNumberUtils;
import com.google.glass.util.SafeBroadcastReceiver;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Implements the hands free service. Incoming RFCOMM connections are accepted asynchronously.
 */
class HandsFree implements Closeable, ServiceConnectionListener {

  private static final String TAG = HandsFree.class.getSimpleName();
  /**
   * Delay in milliseconds, as Handler.postDelayed takes it, so ten seconds between a PAIRED_DEVICE
   * broadcast and the automatic connect attempt.
   */
  private static final long PAIRING_CONNECT_DELAY = 10000L;
  /**
   * Actions for callActionReceiver, which is registered only in startServiceConnection, so these
   * requests are heard only after a connection has started.
   */
  private static final String[] CALL_ACTION_RECEIVER_ACTIONS = new String[] {
      "com.google.glass.action.CALL_DIAL",
      "com.google.glass.action.CALL_REDIAL",
      "com.google.glass.action.ACCEPT_CALL",
      "com.google.glass.action.REJECT_CALL",
      "com.google.glass.action.BLUETOOTH_VOICE_RECOGNITION",
      "com.google.glass.action.BLUETOOTH_VOLUME"};

  private final Context context;
  private final VolumeControl volumeControl;
  private final HangoutHelper hangoutHelper;
  /**
   * Number of the current call, taken from a Glass dial or from the phone; it is reset to null
   * when both call and setup state reach 0 or the link drops.
   */
  private String callerId;
  /**
   * Set by the phone through onInBandRingChanged; when false, call-setup broadcasts ask for a
   * local ringtone.
   */
  private boolean inBandRing;

  /**
   * An async socket wrapper to avoid big blocking calls on the main thread.
   */
  private AsyncBluetoothServerSocket serverSocket;


  /**
   * Channel to use for listening for incoming connections.
   */
  private static final int CHANNEL = 13;

  /**
   * Handles device-level broadcasts registered in listen(). Don state and hangout status
   * re-evaluate the enabled state, the two CONNECT actions reach the remembered paired phone,
   * PAIRED_DEVICE records that phone and schedules an automatic connect, and companion
   * connectivity changes record which device runs the companion app.
   */
  private final SafeBroadcastReceiver broadcastReceiver = new SafeBroadcastReceiver() {

    @Override
    protected String getTag() {
      return TAG + "/broadcastReceiver";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(getTag(), "Received " + intent);
      if ("com.google.glass.action.DON_STATE".equals(intent.getAction())
          || "com.google.glass.action.HANGOUT_STATUS".equals(intent.getAction())) {
        updateEnabledState();
      } else if ("com.google.glass.action.CONNECT_HEADSET".equals(intent.getAction())) {
        if (null != singlyPairedDevice) {
          // connect() itself still returns without doing anything while the headset is disabled.
          connect(singlyPairedDevice);
        } else {
          Log.e(getTag(), "No known paired phone.");
        }
      } else if ("com.google.glass.action.CONNECT_HEADSET_SCO".equals(intent.getAction())) {
        if (null != singlyPairedDevice) {
          if (null == scoConnection) {
            Log.e(getTag(), "Cannot connect SCO socket without a ScoConnection object.");
          } else {
            // Only the SCO audio link is opened here; the RFCOMM control link is left as it is.
            scoConnection.connect(singlyPairedDevice);
          }
        } else {
          Log.e(getTag(), "No known paired phone.");
        }
      } else if ("com.google.glass.bluetooth.PAIRED_DEVICE".equals(intent.getAction())) {
        singlyPairedDevice = intent.getParcelableExtra("com.google.glass.bluetooth.EXTRA_DEVICE");
        updateEnabledState();
        Log.i(getTag(), "Singly paired device connected, will connect to AG.");
        // Posting on the main looper makes connectHandsFree run on the main thread once
        // PAIRING_CONNECT_DELAY has passed.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.removeCallbacks(connectHandsFree);
        mainHandler.postDelayed(connectHandsFree, PAIRING_CONNECT_DELAY);
      } else if ("com.google.glass.action.COMPANION_APP_CONNECTIVITY_CHANGE".equals(
          intent.getAction())) {
        // Remembered so connectHandsFree can skip a phone that has the companion app and will
        // connect to Glass itself.
        companionDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      }
    }
  };

  /**
   * Turns Glass call-control actions into requests on the current service connection. Every action
   * is ignored unless a connection exists and still reports that it should run.
   */
  private final SafeBroadcastReceiver callActionReceiver = new SafeBroadcastReceiver() {

    @Override
    protected String getTag() {
      return TAG + "/callActionReceiver";
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
      Log.v(getTag(), "onReceive: " + intent);
      if (null != serviceConnection && serviceConnection.getShouldRun()) {
        if ("com.google.glass.action.ACCEPT_CALL".equals(intent.getAction())) {
          serviceConnection.acceptCall();
        } else if ("com.google.glass.action.REJECT_CALL".equals(intent.getAction())) {
          serviceConnection.rejectCall();
        } else if ("com.google.glass.action.CALL_DIAL".equals(intent.getAction())) {
          if (intent.hasExtra("com.google.glass.extra.PHONE_NUMBER")) {
            final String phoneNumber = intent.getStringExtra("com.google.glass.extra.PHONE_NUMBER");
            // The formatted number is the one that is dialed, shown as caller id and classified
            // for logging.
            String formattedNumber = PhoneNumberUtils.formatPhoneNumberForDial(phoneNumber);
            serviceConnection.dial(formattedNumber);
            setCallerId(formattedNumber);
            logNationalOrInternationalPhoneNumber(context, formattedNumber);
          } else {
            Log.w(getTag(), "Missing phone number, not dialing.");
          }
        } else if ("com.google.glass.action.CALL_REDIAL".equals(intent.getAction())) {
          serviceConnection.redial();
        } else if ("com.google.glass.action.BLUETOOTH_VOICE_RECOGNITION".equals(
            intent.getAction())) {
          boolean enable = intent.getBooleanExtra(
              "com.google.glass.extra.ENABLE_VOICE_RECOGNITION", true);
          serviceConnection.startVoiceRecognition(enable);
        } else if ("com.google.glass.action.BLUETOOTH_VOLUME".equals(intent.getAction())) {
          // -1 is the default for a missing extra, so a request carrying -1 is treated as having
          // no volume.
          int volume = intent.getIntExtra("com.google.glass.extra.VOLUME", -1);
          if (-1 != volume) {
            volumeControl.setVolume(volume);
            // The phone is told the value read back from volumeControl, not the raw requested one.
            serviceConnection.reportSpeakerGain(volumeControl.getVolume());
            Log.i(getTag(), "Set the speaker volume to: " + volumeControl.getVolume());
          } else {
            Log.w(getTag(), "Ignoring ACTION_VOLUME without EXTRA_VOLUME.");
          }
        }
      }
    }

    /**
     * Logs whether the dialed number is national or international.
     */
    private void logNationalOrInternationalPhoneNumber(
        final Context context, final String phoneNumber) {

      // Classification runs on the shared thread pool rather than the receiver's thread. NATIONAL
      // logs action "9", INTERNATIONAL logs "10", and any other destination logs "11".
      AsyncThreadExecutorManager.getThreadPoolExecutor().execute(new Runnable() {
        @Override
        public void run() {
          String actionString;
          PhoneNumberUtils.Destination destination = PhoneNumberUtils.getDestination(phoneNumber);
          switch (destination) {
            case NATIONAL:
              actionString = "9";
              break;
            case INTERNATIONAL:
              actionString = "10";
              break;
            default:
              actionString = "11";
              break;
          }
          logUserEvent(context, UserEventAction.PHONE_CALL, actionString);
        }
      });
    }
  };

  /**
   * Connection to the hands free AG service.
   */
  private ServiceConnection serviceConnection;

  /**
   * Sound connection.
   */
  private ScoConnection scoConnection;

  /**
   * If true, handsfree connections will be accepted.
   */
  private boolean isEnabled;

  /**
   * The current call setup state.
   */
  private int callSetupState;

  /**
   * The current call state.
   */
  private int callState;

  /**
   * Incremented every time {@link #listen()} is called.
   */
  private int startCount;

  /**
   * Automatic connect scheduled after pairing. It connects to the paired phone unless that phone
   * is the companion device or is already the connected audio gateway, and it does nothing while
   * no paired phone is known.
   */
  private final Runnable connectHandsFree = new Runnable() {
    @Override
    public void run() {
      if (null != singlyPairedDevice) {
        Log.i(TAG, "Should we connect to AG on: "
            + BluetoothHelper.loggableDevice(singlyPairedDevice));
        if (singlyPairedDevice.equals(companionDevice)) {
          Log.i(TAG, "No, it has companion - it should connect to Glass.");
        } else if (singlyPairedDevice.equals(audioGatewayDevice)) {
          Log.i(TAG, "No, it is already connected.");
        } else {
          Log.i(TAG, "Yes, it's time to connect.");
          connect(singlyPairedDevice);
        }
      }
    }
  };

  /**
   * Device from the last companion connectivity broadcast; it may be null, and equals() against it
   * is then simply false.
   */
  private BluetoothDevice companionDevice;
  /**
   * Phone from the latest PAIRED_DEVICE broadcast, and the target of CONNECT_HEADSET,
   * CONNECT_HEADSET_SCO and the automatic connect.
   */
  private BluetoothDevice singlyPairedDevice;
  /**
   * Device of the live link; it is set in onConnected and cleared in onDisconnected.
   */
  private BluetoothDevice audioGatewayDevice;

  public HandsFree(Context context) {
    this.context = context;
    // Speaker and microphone gains, from the phone or from BLUETOOTH_VOLUME, go through this
    // wrapper around the system AudioManager.
    this.volumeControl = new VolumeControl((AudioManager) context.getSystemService(
        Context.AUDIO_SERVICE));

    // initialize call specific state
    this.callerId = null;

    hangoutHelper = new HangoutHelper(context);
  }

  /**
   * Start listening for connections. We'll receive calls using {@link ServiceConnectionListener}.
   */
  public void listen() {
    // listen() expects no server socket, SCO connection or service connection to exist yet; these
    // assertions only check that when assertions are enabled.
    assert null == serverSocket;
    assert null == serviceConnection;
    assert null == scoConnection;

    // Launch connection services

    startCount++;
    Log.d(TAG, "Starting RFCOMM listening thread.");
    // AsyncBluetoothServerSocket accepts connections off the calling thread and hands each
    // accepted socket to the listener below.
    BluetoothServerSocket ss = HiddenBluetoothAdapter.listenUsingRfcommOn(CHANNEL);
    serverSocket = new AsyncBluetoothServerSocket(ss, new AsyncBluetoothServerSocket.Listener() {
      @Override
      public void onSocketAccepted(BluetoothSocket socket) {
        // Server socket was closed by consumer
        if (null == serverSocket) {
          // close() sets serverSocket to null, so a socket accepted after shutdown is closed
          // instead of starting a connection.
          Util.close(socket, TAG, "socket");
          return;
        }
        startServiceConnection(socket);
      }
    });

    // The SCO listener for audio runs alongside the RFCOMM listener; enable() and disable() later
    // switch it on and off.
    scoConnection = new ScoConnection(context);
    scoConnection.listen();

    // Register for the relevant broadcasts

    isEnabled = true;
    broadcastReceiver.register(context,
        "com.google.glass.action.DON_STATE",
        "com.google.glass.action.CONNECT_HEADSET",
        "com.google.glass.action.CONNECT_HEADSET_SCO",
        "com.google.glass.bluetooth.PAIRED_DEVICE",
        "com.google.glass.action.HANGOUT_STATUS",
        "com.google.glass.action.COMPANION_APP_CONNECTIVITY_CHANGE");
    // isEnabled is already true here, so enable() returns at once and only the disable path has an
    // effect: if the device is not donned, the Labs flag is off or a hangout is running, the
    // headset and SCO are turned off.
    updateEnabledState();
  }

  public void connect(BluetoothDevice device) {
    // Disabled covers not donned, Labs flag off, in a hangout, and any time before listen().
    if (!isEnabled) {
      Log.i(TAG, "Not connecting RFCOMM to " + BluetoothHelper.loggableDevice(device)
          + " because headset is disabled.");
      return;
    }

    // The phone's hands-free audio gateway is found by service UUID, and connect() blocks the
    // calling thread until the link is up or fails. On failure the socket is closed and no service
    // connection starts.
    BluetoothSocket socket = null;
    try {
      socket = device.createRfcommSocketToServiceRecord(
          BluetoothUuids.BLUETOOTH_HANDSFREE_AUDIO_GATEWAY_UUID.getUuid());
      socket.connect();
    } catch (IOException e) {
      Log.e(TAG, "Exception connecting to the HF AG service on "
          + BluetoothHelper.loggableDevice(device), e);
      Util.close(socket, TAG, "socket");
      return;
    }
    startServiceConnection(socket);
  }

  private void startServiceConnection(BluetoothSocket socket) {
    // Any earlier connection is terminated first, so the newest socket, inbound or outbound, is
    // the one that drives the listener callbacks.
    if (null != serviceConnection) {
      serviceConnection.terminate();
    }

    try {
      // The connection reports its events back to this object, passed as the
      // ServiceConnectionListener.
      serviceConnection = new ServiceConnection(socket.getInputStream(), socket.getOutputStream(),
          socket, socket.getRemoteDevice(), this);
    } catch (IOException e) {
      Log.e(TAG, "Could not start service connection: ", e);
      return;
    }
    serviceConnection.start();

    callActionReceiver.register(context, CALL_ACTION_RECEIVER_ACTIONS);
  }

  @Override
  public void close() {
    // disable() runs while serviceConnection is still set, so an active call is broadcast as ended
    // before the connection is torn down.
    disable();

    broadcastReceiver.unregister(context);
    callActionReceiver.unregister(context);

    Util.close(serverSocket, TAG, "serverSocket");
    // A null serverSocket tells the accept listener to close any socket that arrives late.
    serverSocket = null;

    Util.close(scoConnection, TAG, "scoConnection");
    scoConnection = null;

    if (null != serviceConnection) {
      serviceConnection.terminate();
      // With serviceConnection null, a late onConnected from the terminated connection is ignored.
      serviceConnection = null;
    }
  }

  public void dump(PrintWriter writer) {
    writer.printf("HandsFree isEnabled: %b\n", isEnabled);
    writer.printf("RfcommThread startCount: %d\n", startCount);
    writer.printf("ServiceConnection exists: %b\n", serviceConnection != null);
    writer.printf("ServiceConnection isAlive: %b\n", serviceConnection != null &&
        serviceConnection.getShouldRun());
    if (serviceConnection != null) {
      serviceConnection.dump(writer);
    }
    if (scoConnection != null) {
      scoConnection.dump(writer);
    }
  }

  private void setCallerId(String callerId) {
    LogHelper.logPii(Log.DEBUG, TAG, "Caller ID: " + callerId);
    // The id is stored even while disabled, so a later outgoing setup can rebroadcast it; only the
    // sticky broadcast depends on isEnabled, and a null or empty id clears it instead.
    this.callerId = callerId;

    if (isEnabled) {
      if (TextUtils.isEmpty(callerId)) {
        Log.d(TAG, "Caller id was null, removing sticky broadcast.");
        BluetoothHeadset.clearCallerId(context);
      } else {
        Log.d(TAG, "Caller id was not empty, sending sticky broadcast.");
        BluetoothHeadset.broadcastCallerId(context, callerId);
      }
    } else {
      Log.d(TAG, "Glass not donned, not sending caller id broadcast.");
    }
  }

  private void updateEnabledState() {
    // The headset is enabled only when the device is worn, the BLUETOOTH_HEADSET Labs feature is
    // on and no hangout is running; otherwise it is disabled.
    if (DonState.isDonned(context) && Labs.isEnabled(Labs.Feature.BLUETOOTH_HEADSET)
        && !hangoutHelper.isInHangout()) {
      enable();
    } else {
      disable();
    }
  }

  /**
   * Enable the headset and its SCO connection, unless it is already enabled or not idle.
   */
  private void enable() {
    // Enabling is put off during a call; the call callbacks call updateEnabledState again once the
    // state becomes idle.
    if (isEnabled || !isIdle()) {
      return;
    }

    Log.d(TAG, "Enabled (device donned).");

    isEnabled = true;

    scoConnection.enable();
  }

  /**
   * Disable the headset.
   *
   * This is the reverse of {@link #enable()}.
   */
  private void disable() {
    // Drop call.
    if (isEnabled && !isIdle()) {
      // When disabling mid-call, receivers are told the call and its setup ended, because
      // callbacks send no more broadcasts once isEnabled is false.
      if (callState == 1) {
        BluetoothHeadset.broadcastCallState(context, 0, null);
      }

      if (callSetupState != 0) {
        BluetoothHeadset.broadcastCallSetupState(context, 0, false);
      }
    }

    // scoConnection is null before listen() and after close().
    if (scoConnection != null){
      scoConnection.disable();
    }

    isEnabled = false;

    Log.d(TAG, "Disabled (device doffed, or in a hangout).");
  }

  /**
   * If the phone doesn't provide in-band ringtone, we should play a local ringtone.
   */
  private boolean shouldPlayLocalRingtone() {
    return !inBandRing;
  }

  private boolean isIdle() {
    // Without a connection the headset counts as idle; with one, both callSetupState and callState
    // must be 0.
    return null == serviceConnection ||
        (callSetupState == 0 &&
            callState == 0);
  }

  /****************************
   * ServiceConnectionListener
   ****************************/

  @Override
  public void onCallStateChanged(int callState) {
    // wasIdle is read before the update so the moment a call ends can be seen. For example,
    // callState going from 1 to 0 with setup 0 moves from busy to idle, so updateEnabledState
    // runs, and the end is broadcast even if the headset stays disabled. Otherwise nothing is
    // broadcast while disabled.
    boolean wasIdle = isIdle();

    this.callState = callState;

    if (!wasIdle && isIdle()) {
      updateEnabledState();
    } else if (!isEnabled) {
      Log.d(TAG, "Glass not donned, not sending indicator change broadcast.");
      return;
    }

    // Forget the caller ID if we're completely finishing a call.
    if (callState == 0) {
      // A finished call drops its caller id, which also clears the sticky caller-id broadcast when
      // the headset is enabled.
      setCallerId(null);
    }

    BluetoothHeadset.broadcastCallState(context, callState, callerId);
  }

  @Override
  public void onCallSetupStateChanged(int callSetupState) {
    // Like onCallStateChanged, a change from busy to idle re-runs updateEnabledState and still
    // broadcasts; any other change is silent while disabled.
    boolean wasIdle = isIdle();

    this.callSetupState = callSetupState;

    if (!wasIdle && isIdle()) {
      updateEnabledState();
    } else if (!isEnabled) {
      Log.d(TAG, "Glass not donned, not sending indicator change broadcast.");
      return;
    }

    // The new setup value has already been stored above, so isIdle and a later disable() take it
    // into account even though it is not broadcast here.
    if (callState == 1 &&
        callSetupState != 0) {
      // We are already in a call and receiving another call setup, dropping it on the floor, as
      // we do not support multiple calls or three way calling.
      Log.w(TAG, "We are already in a call and receiving another call setup, dropping it on the " +
          "floor as we do not support multiple calls or three way calling.");
      return;
    }

    // Forget the caller ID if we're completely finishing a call.
    if (callSetupState == 0 &&
        callState == 0) {
      setCallerId(null);
    }

    // shouldPlayLocalRingtone is true when the phone has said it does not ring in-band.
    BluetoothHeadset.broadcastCallSetupState(context, callSetupState, shouldPlayLocalRingtone());

    // The log treats setup state 2 as an outgoing call. With no caller id known, the phone is
    // asked to list its current calls; otherwise the stored id is broadcast again.
    if (callSetupState == 2) {
      Log.d(TAG, "Outgoing call detected, checking for caller id state.");
      if (TextUtils.isEmpty(callerId)) {
        Log.d(TAG, "No caller id, chances are the call was started from the phone, not Glass. "
            + "Requesting caller id from phone.");
        serviceConnection.listCurrentCalls();
      } else {
        Log.d(TAG, "Caller id is present, rebroadcasting current id.");
        BluetoothHeadset.broadcastCallerId(context, callerId);
      }
    }
  }

  @Override
  public void onInBandRingChanged(boolean inBandRing) {
    // Only stored here; it takes effect at the next call-setup broadcast.
    this.inBandRing = inBandRing;
  }

  @Override
  public void onCallerIdChanged(String callerId) {
    setCallerId(callerId);
  }

  @Override
  public void onSpeakerVolume(int desiredVolume) {
    // The phone's requested gain is applied locally but not reported back, unlike the
    // BLUETOOTH_VOLUME path.
    volumeControl.setVolume(desiredVolume);
    Log.i(TAG, "Set the speaker volume to: " + desiredVolume);
  }

  @Override
  public void onRing() {
    if (isEnabled) {
      // The ring is broadcast only while enabled, like most call events here.
      BluetoothHeadset.broadcastRing(context);
    }
  }

  @Override
  public void onConnected(BluetoothDevice device) {
    // The handshake of a connection that close() ended reports nothing.
    if (null == serviceConnection) {
      return;
    }
    // The current speaker and microphone gains are sent as soon as the link is up, so the phone
    // starts with Glass's levels.
    audioGatewayDevice = device;
    serviceConnection.reportSpeakerGain(volumeControl.getVolume());
    serviceConnection.reportMicrophoneGain(volumeControl.getMicrophoneVolume());
    BluetoothHeadset.broadcastHeadsetState(context, 1, device);
  }

  @Override
  public void onDisconnected(BluetoothDevice device) {
    Log.i(TAG, "onDisconnected");
    // These broadcasts are sent whether or not the headset is enabled. Any call or setup still in
    // progress is reset to 0 and reported as ended.
    audioGatewayDevice = null;
    BluetoothHeadset.broadcastHeadsetState(context, 0,
        device);

    // Forget the caller ID.
    if (callState != 0) {
      Log.d(TAG, "Headset disconnected, dropping current call from glass.");
      callState = 0;
      BluetoothHeadset.broadcastCallState(context, 0, null);
    } else {
      setCallerId(null);
    }

    if (callSetupState != 0) {
      Log.d(TAG, "Headset disconnected, dropping current callsetup from glass.");
      callSetupState = 0;
      BluetoothHeadset.broadcastCallSetupState(context, 0,
          shouldPlayLocalRingtone());
    } else {
      setCallerId(null);
    }
  }

  @Override
  public void onError(int errorCode) {
    // Errors are broadcast only while the headset is enabled; otherwise they are dropped silently.
    if (isEnabled) {
      Log.i(TAG, "Broadcasting error: " + errorCode);
      BluetoothHeadset.broadcastError(context, errorCode);
    }
  }
}
