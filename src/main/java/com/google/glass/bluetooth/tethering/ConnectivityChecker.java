package com.google.glass.bluetooth.tethering;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.glass.logging.UserEventAction;
import com.google.glass.logging.UserEventHelper;
import com.google.glass.net.NetworkUtil;
import com.google.glass.util.SafeBroadcastReceiver;

import java.io.Closeable;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Tests network connectivity by sending out ping requests.
 * <p>
 * A ping is attempted when:
 * <ol>
 * <li>The screen comes on or connectivity changes while a network is connected
 * <li>GSF reports a network as not connected
 * </ol>
 * The result of a ping is reported back as the inet condition of the network and
 * recorded in the user event logs.
 */
public class ConnectivityChecker implements Closeable {
	
    private static final String TAG = ConnectivityChecker.class.getSimpleName();

    private static final String[] ACTIONS_TO_REGISTER_RECEIVER_FOR = new String[] {
            Intent.ACTION_SCREEN_ON,
            ConnectivityManager.CONNECTIVITY_ACTION,
            "com.google.glass.action.INET_CONDITION" };

    /**
     * Date of the last ping attempt.
     */
    private Date lastChecked;

    /**
     * Result of the last ping attempt.
     */
    private boolean lastSuccess;

    /**
     * Pending ping process, null means that no ping is in progress.
     */
    private AsyncTask<Void, Void, Boolean> pinger;

    private Context context;
    private ConnectivityManager connectivityManager;

    private UserEventHelper userEventHelper;
    
    private final SafeBroadcastReceiver receiver = new SafeBroadcastReceiver() {
        @Override
        protected String getTag() {
            return TAG + "/receiver";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(getTag(), "Received " + action);

            if (Intent.ACTION_SCREEN_ON.equals(action)
                    || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean hasConnectedNetwork = false;
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    NetworkInfo[] allNetworks = connectivityManager.getAllNetworkInfo();
                    for (int i = 0; allNetworks != null && i < allNetworks.length; i++) {
                        activeNetwork = allNetworks[i];
                        Log.i(getTag(), " Network: " + activeNetwork.toString());
                        hasConnectedNetwork |= activeNetwork.isConnected();
                    }
                }

                if (hasConnectedNetwork) {
                    Log.i(getTag(), "Network is connected, attempting ping.");
                    ping();
                } else {
                    Log.i(getTag(), "Network is not connected.");
                }
            } else if ("com.google.glass.action.INET_CONDITION".equals(action)) {
                boolean isConnected = intent.getBooleanExtra("is_connected", false);
                int network = intent.getIntExtra("network_type", -1);
                if (network != -1) {
                    Log.d(getTag(), "GSF reporting network=" + network + ", connected=" + isConnected);
                    if (isConnected) {
                        reportInetCondition(network, isConnected);
                    } else {
                        ping();
                    }
                }
            }
        }
    };
    
    public ConnectivityChecker(Context context) {
        this.context = context;
        this.userEventHelper = new UserEventHelper(context);
        this.connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.receiver.register(context, ACTIONS_TO_REGISTER_RECEIVER_FOR);
    }

    @Override
    public void close() {
        receiver.unregister(context);
    }

    /**
     * Initiate ping process.
     */
    private void ping() {
        if (pinger != null) {
            Log.d(TAG, "Canceling pending ping request, starting new one.");
            pinger.cancel(true);
        }
        pinger = new Pinger().execute();
    }

    /**
     * Update network with new connectivity information using a reflection call.
     * 
     * @param network Network to update.
     * @param connected Connection status.
     */
    private void reportInetCondition(int network, boolean connected) {
        int status = 0;
        if (connected) {
            status = 100;
        }
        Log.d(TAG, "Reporting inet condition type=" + network + ", status=" + status);
        try {
            String methodName = "reportInetCondition";
            Class[] argTypes = new Class[] { int.class, int.class };
            Method method = connectivityManager.getClass().getMethod(methodName, argTypes);
            method.invoke(connectivityManager, network, status);
        } catch (Throwable t) {
            Log.e(TAG, "calling reportInetCondition failed", t);
        }
    }

    public void dump(PrintWriter writer) {
        if (pinger != null) {
            writer.println(TAG + " currently checking");
        }
        if (lastChecked != null) {
            writer.println(TAG + "last checked at " + lastChecked + " the result was: "
                    + lastSuccess);
        }
    }

    /**
     * Async task that attempts to ping Google.
     */
    private final class Pinger extends AsyncTask<Void, Void, Boolean> {
        private int initialNetworkType;

        @Override
        protected void onPreExecute() {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            initialNetworkType = (activeNetwork != null) ? activeNetwork.getType() : -1;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            return NetworkUtil.pingGoogle();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Log.e(TAG, "Ping failed");
            }
            pinger = null;
            lastChecked = new Date();
            lastSuccess = success;

            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getType() == initialNetworkType) {
                // Only report and log the result if the active network is still the one
                // the test started on.
                reportInetCondition(initialNetworkType, success);

                String extras = UserEventHelper.createEventTuple("success", success ? "1" : "0");
                userEventHelper.log(UserEventAction.CONNECTIVITY_CHECKER, extras);
            }
        }
    }
}
