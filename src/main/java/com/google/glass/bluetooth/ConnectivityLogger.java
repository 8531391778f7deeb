/*
 * Measures how long the device spends disconnected, on Wi-Fi or on Bluetooth, and reports the
 * totals and percentages through UserEventHelper. A receiver registered in the constructor drives
 * everything. Each connectivity change calls stateChange, which credits the time since the
 * previous change to the previous state and flushes once twelve hours have built up. Shutdown
 * closes the open interval and flushes whatever has been gathered, and screen-on logs the current
 * state. close must be called to unregister the receiver.
 */
package com.google.glass.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.google.glass.logging.UserEventAction;
import com.google.glass.logging.UserEventHelper;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.Map;

public class ConnectivityLogger implements Closeable {
  private enum State {
    DISCONNECTED, WIFI, BLUETOOTH
  }

  private static final String TAG = ConnectivityLogger.class.getSimpleName();
  /**
   * 12 * 60 * 60 * 1000 = 43,200,000 ms, which is twelve hours of accumulated time across all
   * states. The expression fits in int arithmetic.
   */
  private static final long MAX_STATE_DURATION_WINDOW = 12 * 60 * 60 * 1000;
  private State lastState = State.DISCONNECTED;
  /**
   * A value of -1 means no interval has started yet, so the first stateChange only records a start
   * time and credits nothing.
   */
  private long stateStarted = -1;
  private long totalDuration = 0;
  private Map<State, Long> stateDurations;
  private ConnectivityManager connectivityManager;
  private UserEventHelper userEventHelper;
  private Context context;
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
        logScreenOn();
      } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        stateChange();
      } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
        // The open interval is closed first so that the time up to shutdown is included in the
        // flushed totals.
        stateChange();
        logStateDurations();
      }
    }
  };

  /**
   * ConnectivityLogger is a data logging class that listens to connectivity changes and aggregates
   * time spent connected in each state. Once the aggregated time reaches
   * {@link #MAX_STATE_DURATION_WINDOW}, the statistics are made into a UserEvent.
   */
  public ConnectivityLogger(Context context) {
    this.context = context;
    connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    userEventHelper = new UserEventHelper(context);
    resetDurations();
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(Intent.ACTION_SHUTDOWN);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    // A high priority so this receiver is among the first to get ordered broadcasts such as
    // shutdown.
    filter.setPriority(999);
    context.registerReceiver(broadcastReceiver, filter);
  }

  protected void logScreenOn() {
    userEventHelper.log(
        UserEventAction.CONNECTIVITY_STATE_SCREEN_ON,
        currentState().toString());
  }

  /**
   * ConnectivityLogger is running for a potentially long time, so this function resets its
   * internal statistics.
   */
  private void resetDurations() {
    stateDurations = new EnumMap<State, Long>(State.class);
    stateDurations.put(State.DISCONNECTED, 0l);
    stateDurations.put(State.WIFI, 0l);
    stateDurations.put(State.BLUETOOTH, 0l);
    totalDuration = 0;
  }

  /**
   * A connected network of any type other than Wi-Fi or Bluetooth is logged as an error and
   * counted as DISCONNECTED, as is the case of no active network.
   */
  protected State currentState() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    if (info != null && info.isConnected() ) {
      if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        return State.WIFI;
      }
      if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
        return State.BLUETOOTH;
      }
      Log.e(TAG, "Unexpected active network: " + info);
    }
    return State.DISCONNECTED;
  }

  protected void stateChange() {
    State newState = currentState();
    if (stateStarted != -1) {
      // The interval is measured on the wall clock and sanity-checked against elapsedRealtime.
      long duration = System.currentTimeMillis() - stateStarted;
      if (duration < 0 || duration > SystemClock.elapsedRealtime()) {
        // A negative duration, or one longer than the time since boot (deep sleep included),
        // means the wall clock was changed while running, so the measured interval can't be
        // trusted.
        Log.w(TAG, "detected clock skew, discarding data");
        resetDurations();
      } else {
        Log.i(TAG, "stateChange from " + lastState + " to " + newState + " after " + duration
            + "ms");
        // The time goes to the state that was current during the interval, not to newState.
        stateDurations.put(lastState, stateDurations.get(lastState) + duration);
        totalDuration += duration;
        // For example, after 11 h of Wi-Fi, a 2 h Bluetooth interval brings the total to 13 h,
        // which passes the window and triggers a flush and reset.
        if (totalDuration >= MAX_STATE_DURATION_WINDOW) {
          logStateDurations();
        }
      }
    }
    lastState = newState;
    stateStarted = System.currentTimeMillis();
  }

  protected void logStateDurations() {
    // Skipping a zero total avoids dividing by zero and avoids logging empty events.
    if (totalDuration != 0) {
      Log.i(TAG, "creating a UserEvent for connectivity state durations");
      // Percentages use integer division and are rounded down. For example, 6 h disconnected out
      // of a 12 h total gives 100*6/12 = 50, while 1 ms out of 3 ms gives 33, so the three values
      // can add up to less than 100.
      userEventHelper.log(UserEventAction.CONNECTIVITY_STATE_PERCENTAGE, UserEventHelper
          .createEventTuple(
              State.DISCONNECTED.toString(), 100l * stateDurations.get(State.DISCONNECTED)
                  / totalDuration,
              State.WIFI.toString(), 100l * stateDurations.get(State.WIFI) / totalDuration,
              State.BLUETOOTH.toString(), 100l * stateDurations.get(State.BLUETOOTH) / totalDuration
          ));
      userEventHelper.log(UserEventAction.CONNECTIVITY_STATE_TIME, UserEventHelper.createEventTuple(
          State.DISCONNECTED.toString(), stateDurations.get(State.DISCONNECTED),
          State.WIFI.toString(), stateDurations.get(State.WIFI),
          State.BLUETOOTH.toString(), stateDurations.get(State.BLUETOOTH)
          ));
      resetDurations();
    }
  }

  @Override
  public void close() {
    // Unregisters the receiver that the constructor registered. Nothing is flushed here.
    context.unregisterReceiver(broadcastReceiver);
  }

  public void dump(PrintWriter writer) {
    // We don't produce/aggregate unlogged stats.
  }
}
