/*
 * Long-running, unbound service that owns the Bluetooth components. onCreate builds the
 * connectivity logger, connectivity checker, tethering service, identity profile, pairing policy
 * and hands-free profile, in that order. onDestroy passes each to Util.close, in the same order
 * and with a label. dump forwards the writer to each component that has been created.
 */
package com.google.glass.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.glass.bluetooth.headset.HandsFreeProfile;
import com.google.glass.bluetooth.headset.Util;
import com.google.glass.bluetooth.identity.GlassIdentityProfile;
import com.google.glass.bluetooth.tethering.ConnectivityChecker;
import com.google.glass.bluetooth.tethering.TetheringService;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class GlassBluetoothService extends Service {
  private static final String TAG = GlassBluetoothService.class.getSimpleName();

  private ConnectivityLogger connectivityLogger;
  private ConnectivityChecker connectivityChecker;
  private TetheringService tetheringService;
  private GlassIdentityProfile identityProfile;
  private PairingPolicy pairingPolicy;
  private HandsFreeProfile handsFreeProfile;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "Starting Glass bluetooth service.");
    // START_STICKY asks the system to recreate the service if it is killed. All the real setup
    // happens in onCreate, not here.
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    // Each component registers its own listeners when constructed, so they run for as long as the
    // service is alive.
    connectivityLogger = new ConnectivityLogger(this);
    connectivityChecker = new ConnectivityChecker(this);
    tetheringService = new TetheringService(this);
    identityProfile = new GlassIdentityProfile(this);
    pairingPolicy = new PairingPolicy(this);
    handsFreeProfile = new HandsFreeProfile(this);
  }

  @Override
  public void onDestroy() {
    Util.close(connectivityLogger, TAG, "connectivityLogger");
    Util.close(connectivityChecker, TAG, "connectivityChecker");
    Util.close(tetheringService, TAG, "tetheringService");
    Util.close(identityProfile, TAG, "identityProfile");
    Util.close(pairingPolicy, TAG, "pairingPolicy");
    Util.close(handsFreeProfile, TAG, "handsFreeProfile");
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A null binder means clients can only start this service and cannot bind to it.
    return null;
  }

  @Override
  protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    // The null checks cover a dump that arrives before onCreate has assigned the fields.
    if (connectivityLogger != null) {
      connectivityLogger.dump(writer);
    }
    if (connectivityChecker != null) {
      connectivityChecker.dump(writer);
    }
    if (tetheringService != null) {
      tetheringService.dump(writer);
    }
    if (identityProfile != null) {
      identityProfile.dump(writer);
    }
    if (pairingPolicy != null) {
      pairingPolicy.dump(writer);
    }
    if (handsFreeProfile != null) {
      handsFreeProfile.dump(writer);
    }
  }
}
