package com.google.glass.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The host's part of running the app on Robolectric, and no more: what installing the app, a
 * Bluetooth adapter and booting the device do on a real one.
 */
public final class Host {
  private Host() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  public static BluetoothAdapter adapter() {
    return BluetoothAdapter.getDefaultAdapter();
  }

  /** Grants the permissions the manifest requests, as installing the app does. */
  public static void grantPermissions() throws PackageManager.NameNotFoundException {
    String[] requested = app().getPackageManager()
        .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS)
        .requestedPermissions;
    shadowOf(app()).grantPermissions(requested);
  }

  /** Turns the adapter on or off and tells the receivers. */
  public static void setBluetooth(boolean on) {
    shadowOf(adapter()).setEnabled(on);
    int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
    shadowOf(adapter()).setState(state);
    app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    settle();
  }

  /** Gives the PAN profile proxy that the platform's Bluetooth service would. */
  public static BluetoothPan givePan() {
    BluetoothPan pan = Shadow.newInstanceOf(BluetoothPan.class);
    shadowOf(adapter()).setProfileProxy(BluetoothProfile.PAN, pan);
    return pan;
  }

  /**
   * Delivers BOOT_COMPLETED to the app's manifest receiver and starts the service it asked for.
   */
  public static ServiceController<GlassBluetoothService> boot() {
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    settle();
    Intent started = shadowOf(app()).getNextStartedService();
    if (started == null || started.getComponent() == null
        || !GlassBluetoothService.class.getName().equals(started.getComponent().getClassName())) {
      throw new AssertionError("BOOT_COMPLETED started " + started + ", not the service");
    }
    ServiceController<GlassBluetoothService> service =
        Robolectric.buildService(GlassBluetoothService.class, started).create().startCommand(0, 1);
    settle();
    return service;
  }

  /** Grants permissions, turns Bluetooth on, gives the PAN proxy and boots. */
  public static ServiceController<GlassBluetoothService> start() throws Exception {
    grantPermissions();
    givePan();
    setBluetooth(true);
    return boot();
  }

  public static String dump(GlassBluetoothService service) {
    StringWriter text = new StringWriter();
    PrintWriter writer = new PrintWriter(text);
    service.dump(null, writer, new String[0]);
    writer.flush();
    return text.toString();
  }

  /** Runs what the main looper holds, letting background work (AsyncTask, threads) finish. */
  public static void settle() {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
