/*
 * Keeps a Bluetooth PAN tether to one phone alive and repairs it when the network breaks.
 * Broadcasts for a companion or headset coming up, a paired device, or the screen turning on lead
 * to connect or disconnect. connect drops existing PAN links, connects the chosen device and
 * queues a check on PanHandler. Each check either verifies health with BrokenNetworkDetector or
 * reconnects, and queues the next check. panProfile arrives asynchronously from the profile
 * listener, and connect does nothing until it has, so early events only take effect once the proxy
 * is set.
 */
package com.google.glass.bluetooth.tethering;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import com.google.glass.hidden.HiddenBluetoothPan;
import com.google.glass.logging.UserEventAction;
import com.google.glass.logging.UserEventHelper;
import com.google.glass.util.BluetoothHelper;
import com.google.glass.util.SafeBroadcastReceiver;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.List;

public class TetheringService implements Closeable {

    /**
     * Minimum gap between repeat attempts on the same device while there is no connectivity:
     * attempts 600 ms apart to the same phone skip the second, 1500 ms apart retry.
     */
    private static final long CONNECT_DELAY_MS = 1000L;
    
    /**
     * onReceive acts on four of these six actions; bond-state changes and CONNECTIVITY_ACTION
     * match no branch and are ignored.
     */
    private static final String[] ACTIONS_FOR_CONNECTIVITY_RECEIVER = { 
    	"com.google.glass.action.COMPANION_APP_CONNECTIVITY_CHANGE", "com.google.glass.action.HEADSET_STATE",
            BluetoothDevice.ACTION_BOND_STATE_CHANGED, "com.google.glass.bluetooth.PAIRED_DEVICE",
            	ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_SCREEN_ON };
    
    private static final String TAG = TetheringService.class.getSimpleName();
    
    private Context context;
    private BluetoothAdapter adapter;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; connect, disconnect,
     * isTethered and close test it before use.
     */
    private BluetoothProfile panProfile;

    /**
     * Device last passed to connect; kept while the PAN link drops so reconnect can reuse it, and
     * cleared only by disconnect.
     */
    private BluetoothDevice device;

    /**
     * Uptime in milliseconds of the last connect attempt, compared against CONNECT_DELAY_MS.
     */
    private long lastConnectTime;

    private final UserEventHelper userEventHelper;

    private final ConnectivityManager connectivityManager;
    
    /**
     * Periodically checks that the Bluetooth PAN connection is up and in a good
     * state, reconnecting it when it is not.
     */
    private class PanHandler extends Handler {
        private static final int WHAT_CHECK_PAN_REQUEST = 0;
        /**
         * Normal spacing between checks of a healthy or freshly connected tether.
         */
        private static final long CHECK_INTERVAL = 30 * 1000L;
        /**
         * Shorter recheck after a broken link is torn down, so it comes back quickly.
         */
        private static final long RECONNECT_DELAY = 5 * 1000L;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != WHAT_CHECK_PAN_REQUEST) {
                Log.w(TAG, "Unexpected message: " + msg.what);
                return;
            }
            // Catching here stops one failed check from propagating out of the handler's message
            // dispatch.
            try {
                if (isTethered()) {
                    Log.d(TAG, "Tethering connection is up, checking if it's in a good state.");
                    verifyTetheringState();
                } else {
                    Log.d(TAG, "Not tethered at all anymore, attempting to reconnect.");
                    reconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception handling a message: ", e);
            }
            // Each branch is meant to queue the next check; if reconnect did nothing (no device or
            // no profile), none is queued and the loop stops until connect runs again.
            if (!hasMessages(WHAT_CHECK_PAN_REQUEST)) {
                Log.d(TAG, "tethering looper terminating.");
            }
        }
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread constructing
     * TetheringService.
     */
    private final PanHandler panHandler = new PanHandler();

    private class ConnectivityReceiver extends SafeBroadcastReceiver {
        @Override
        protected String getTag() {
            return TAG + "/connectivityReceiver";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.google.glass.action.COMPANION_APP_CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                boolean state = intent.getBooleanExtra("com.google.glass.extra.STATE", false);
                // A false state is ignored; losing the companion link does not tear down the
                // tether.
                if (state) {
                    Log.d(TAG, "Companion connection came up, going to tether with phone.");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    connect(device);
                }
            } else if ("com.google.glass.action.HEADSET_STATE".equals(intent.getAction())) {
                // Headset state arrives as an int, where 1 means connected.
                boolean state = intent.getIntExtra("com.google.glass.extra.STATE", 0) == 1;
                if (state) {
                    Log.d(TAG, "Headset connection came up, going to tether with phone.");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    connect(device);
                }
            } else if ("com.google.glass.bluetooth.PAIRED_DEVICE".equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra("com.google.glass.bluetooth.EXTRA_DEVICE");
                // A null device means the tethered device was unpaired, so disconnect clears it
                // and stops the checks.
                if (device != null) {
                    connect(device);
                } else {
                    Log.d(TAG, "Active tether device unpaired.");
                    disconnect();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // Screen-on retries the stored device; connect decides whether a new attempt is
                // due.
                reconnect();
            }
        }
    }
    
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    
    public TetheringService(Context context) {
        this.context = context;
        // Allow disk reads on the calling thread.
        StrictMode.allowThreadDiskReads();

        userEventHelper = new UserEventHelper(context);
        connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        connectivityReceiver.register(context, ACTIONS_FOR_CONNECTIVITY_RECEIVER);

        adapter = BluetoothAdapter.getDefaultAdapter();
        // 5 is the PAN profile.
        adapter.getProfileProxy(context, panServiceListener, 5);

        reconnect();
    }

    /**
     * @return Returns whether there is any form of connectivity available at the moment.
     */
    private boolean hasConnectivity() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Counting "connecting" as connectivity keeps connect from retrying the same device while
        // a network is still coming up.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void verifyTetheringState() {
        // Fails if the bnep0 DHCP result is not ok or the route table ends before a bnep0 default
        // route.
        if (BrokenNetworkDetector.check()) {
            Log.d(TAG, "Congratulations, you win. Tethering connection is healthy.");
            // Try to check again some other time.
            panHandler.sendEmptyMessageDelayed(PanHandler.WHAT_CHECK_PAN_REQUEST,
                    PanHandler.CHECK_INTERVAL);
        } else {
            Log.d(TAG, "Network state is broken, tearing down and bringing up tethering.");
            // Only the PAN link goes down: device is kept, so the check below reconnects it.
            HiddenBluetoothPan.disconnect(panProfile, device);
            // The recheck normally finds isTethered false and calls reconnect, which re-dials only
            // if there is no other connectivity; otherwise it just schedules the next check.
            panHandler.sendEmptyMessageDelayed(PanHandler.WHAT_CHECK_PAN_REQUEST,
                    PanHandler.RECONNECT_DELAY);
            userEventHelper.log(UserEventAction.CONNECTIVITY_BROKEN_NETWORK);
        }
    }

    private synchronized void connect(BluetoothDevice newDevice) {
        if (newDevice != null && panProfile != null) {
            long now = SystemClock.uptimeMillis();
            // A different device always triggers an attempt. The same device is retried only when
            // no network is up and at least CONNECT_DELAY_MS has passed; otherwise only the check
            // is rescheduled below.
            if (!newDevice.equals(device) || (!hasConnectivity() && now - lastConnectTime >= CONNECT_DELAY_MS)) {
                // If this is a different device or we have no active connectivity and enough time has passed since
                // the last connection attempt, try again.
                lastConnectTime = now;
                Log.i(TAG, "Attempting to tether to " + BluetoothHelper.loggableDevice(newDevice));
                // Every current PAN connection, including one to newDevice itself, is dropped
                // first, so only one tether remains.
                List<BluetoothDevice> connectedDevices = HiddenBluetoothPan.getConnectedDevices(panProfile);
                if (connectedDevices != null) {
                    for (BluetoothDevice connectedDevice : connectedDevices) {
                        HiddenBluetoothPan.disconnect(panProfile, connectedDevice);
                    }
                }
                Log.i(TAG, "PAN service connecting to " + BluetoothHelper.loggableDevice(newDevice));
                HiddenBluetoothPan.connect(panProfile, newDevice);
                // Stored only after the connect call, so reconnect and isTethered target this
                // device from now on.
                device = newDevice;
            }
            
            // Clear any pending check before scheduling the next one.
            panHandler.removeMessages(PanHandler.WHAT_CHECK_PAN_REQUEST);
            // Schedule the next tethering check.
            panHandler.sendEmptyMessageDelayed(PanHandler.WHAT_CHECK_PAN_REQUEST,
                    PanHandler.CHECK_INTERVAL);
        }
    }
    
    private void reconnect() {
        connect(device);
    }
    
    private synchronized void disconnect() {
        // We got a disconnect, make sure to clear
        // any pending connection timers.
        panHandler.removeMessages(PanHandler.WHAT_CHECK_PAN_REQUEST);
        if (device != null && panProfile != null) {
            HiddenBluetoothPan.disconnect(panProfile, device);
        } else {
            Log.e(TAG, "Can't disconnect, don't have device / panProfile");
        }
        // Cleared even when no disconnect could be sent, so reconnect stays idle until a new
        // device is supplied.
        device = null;
    }

    private synchronized boolean isTethered() {
        if (device != null && panProfile != null) {
            // The Bluetooth network being connected is necessary but not sufficient; the stored
            // device must also appear among PAN connections, matched by address.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
            if (networkInfo != null && networkInfo.isConnected()) {
                // This alone is not enough, the device could still be connected but not in
                // client mode.
                List<BluetoothDevice> devices = HiddenBluetoothPan.getConnectedDevices(panProfile);
                if (devices != null) {
                    for (BluetoothDevice connected : devices) {
                        if (connected.getAddress().equals(device.getAddress())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private final BluetoothProfile.ServiceListener panServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            // Once cleared, connect, disconnect and isTethered become no-ops until the service
            // reconnects.
            panProfile = null;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // connect starts acting only after this assignment.
            panProfile = proxy;
        }
    };

    @Override
    public void close() {
        // Stops the periodic checks before releasing the proxy, so a queued check does not run
        // afterwards.
        panHandler.removeMessages(PanHandler.WHAT_CHECK_PAN_REQUEST);
        if (panProfile != null) {
            // 5 must match the profile id passed to getProfileProxy.
            adapter.closeProfileProxy(5, panProfile);
        }
        connectivityReceiver.unregister(context);
    }

    public void dump(PrintWriter writer) {
        writer.println(TAG + " device = " + device);
        // Runs the full isTethered query against ConnectivityManager and the PAN profile at dump
        // time.
        writer.println(TAG + " isTethered() = " + isTethered());
        writer.println(TAG + " panHandler has pending messages = "
                + panHandler.hasMessages(PanHandler.WHAT_CHECK_PAN_REQUEST));
    }
}
