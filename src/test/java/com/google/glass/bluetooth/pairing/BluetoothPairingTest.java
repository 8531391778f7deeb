/*
 * Drives the pairing broadcast receiver and its confirmation activity under Robolectric with one
 * fake remote device. request sends the system pairing broadcast and reads back the activity it
 * started, and open builds that activity from the returned intent. tap, send and idle each advance
 * the main looper so receivers, dialogs and timers run. Assertions read what the user sees by
 * walking the visible view tree into '|'-separated text, and they also read the bond state and the
 * pin or confirmation recorded on the device shadow, plus UserEvent log lines. setUp names the
 * device and marks setup as finished, and a test may undo the latter.
 */
package com.google.glass.bluetooth.pairing;

import static com.google.glass.bluetooth.pairing.BluetoothPairingReceiver.EXTRA_PAIRING_KEY;
import static com.google.glass.bluetooth.pairing.BluetoothPairingReceiver.EXTRA_PAIRING_VARIANT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.glass.bluetooth.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The pairing request, its confirmation screen and what the user and the remote side do there. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingTest {
  /**
   * Tests only check whether any broadcast with this action was sent during the test, never its
   * extras.
   */
  private static final String ONGOING = "com.google.glass.bluetooth.PAIRING_ONGOING";
  private static final String CANCEL = "android.bluetooth.device.action.PAIRING_CANCEL";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One remote device for the whole test; another address, as in the cancel test, yields a
   * separate device the code must ignore.
   */
  private final BluetoothDevice phone =
      BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

  @Before
  public void setUp() {
    shadowOf(phone).setName("Pixel");
    setupFinished(1);
  }

  private void setupFinished(int value) {
    // Stored in the global settings the receiver consults; 0 makes it refuse requests, as the
    // refusal test shows.
    Settings.Global.putInt(app.getContentResolver(), "glass_setup_finished", value);
  }

  /** Sends the system's pairing request (no variant extra when null); gives the started screen. */
  private Intent request(Integer variant, int key) {
    Intent request = new Intent(BluetoothPairingReceiver.ACTION_PAIRING_REQUEST)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, phone).putExtra(EXTRA_PAIRING_KEY, key);
    if (variant != null) {
      request.putExtra(EXTRA_PAIRING_VARIANT, variant);
    }
    app.sendBroadcast(request);
    // Zero-length idling runs what is already queued on the main looper, so the receiver has
    // handled the broadcast before the started activity is read.
    idle(Duration.ZERO);
    // Null when the receiver started no screen, which the refusal test relies on.
    return shadowOf(app).getNextStartedActivity();
  }

  private BluetoothPairingConfirmationActivity open(int variant, int key) {
    // setup() takes the activity through create, start, resume and visible, so its views are laid
    // out and shown before texts() reads them.
    return Robolectric.buildActivity(
        BluetoothPairingConfirmationActivity.class, request(variant, key)).setup().get();
  }

  private static void idle(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
  }

  private static void tap(Activity activity) {
    // Only a key-down is sent, so the screen must act on the down event alone.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    idle(Duration.ZERO);
  }

  private void send(String action, BluetoothDevice device) {
    // Defaults the bond state extra to BOND_BONDED, the success case.
    send(action, device, BluetoothDevice.BOND_BONDED);
  }

  private void send(String action, BluetoothDevice device, int bondState) {
    app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
    idle(Duration.ZERO);
  }

  /** The visible texts under view, each followed by '|'. */
  private static String texts(View view) {
    StringBuilder text = new StringBuilder();
    // An invisible or gone view hides its whole subtree, so its children add nothing.
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      text.append(((TextView) view).getText()).append('|');
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        text.append(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return text.toString();
  }

  /** The texts of the dialog on screen; "" when none shows. */
  private static String dialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only the most recent dialog is read, and only while it is showing, so an earlier dialog
    // still open is ignored.
    return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
  }

  private static List<String> userEvents() {
    // Every message logged under UserEvent during the test, in order; tests compare the whole
    // list, so an extra event fails them.
    return ShadowLog.getLogsForTag("UserEvent").stream().map(log -> log.msg)
        .collect(Collectors.toList());
  }

  private boolean broadcastOngoing() {
    return shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(intent -> ONGOING.equals(intent.getAction()));
  }

  @Test
  public void requestAfterSetupAnnouncesPairingAndOpensTheScreen() {
    Intent screen = request(null, 123456);

    assertTrue(broadcastOngoing());
    assertEquals(BluetoothPairingConfirmationActivity.class.getName(),
        screen.getComponent().getClassName());
    assertSame(phone, screen.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    assertEquals(123456, screen.getIntExtra(EXTRA_PAIRING_KEY, 0));
    // The request carried no variant, yet the screen gets 2, so the receiver supplies that
    // default.
    assertEquals(2, screen.getIntExtra(EXTRA_PAIRING_VARIANT, 0));
  }

  @Test
  public void requestRefusedBeforeSetupIgnoredWhenDisabledOnlyLoggedForOtherVariants() {
    // Set to bonding so the test can tell whether a refused request also removes the bond.
    shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDING);
    // Variant 0 with setup finished is refused with no screen, and the bond stays as it was.
    assertNull(request(0, 1234));
    // The property disables pairing, so even variant 3 starts nothing; it is set back so the later
    // request runs with pairing enabled.
    SystemProperties.set("glass.bt_pair_disabled", "true");
    assertNull(request(3, 1234));
    SystemProperties.set("glass.bt_pair_disabled", "false");
    assertEquals(BluetoothDevice.BOND_BONDING, phone.getBondState());
    assertFalse(broadcastOngoing());

    setupFinished(0);
    // Before setup finishes the request is refused and the bond is removed, moving BONDING to
    // NONE, with still no ongoing broadcast.
    assertNull(request(5, 1234));
    assertEquals(BluetoothDevice.BOND_NONE, phone.getBondState());
    assertFalse(broadcastOngoing());
  }

  @Test
  public void screenShowsNameIconPairStateAndKey() {
    Activity screen = open(2, 123456);

    assertEquals(
        "Pixel|Pair|Tap to pair with code 123456|", texts(screen.getWindow().getDecorView()));
    ImageView icon = screen.findViewById(R.id.bluetooth_icon);
    assertEquals(R.drawable.ic_phone_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    TextView pairState = screen.findViewById(R.id.bt_headset_connection_state);
    // The state label's colour is compared as a full ARGB integer, alpha included.
    assertEquals(0xFF43A047, pairState.getCurrentTextColor());

    // A device without a name is shown as "Unnamed device" on the screen and in the paired dialog.
    shadowOf(phone).setName(null);
    TextView name = open(2, 1).findViewById(R.id.bt_device_name);
    assertEquals("Unnamed device", name.getText());
  }

  @Test
  public void tapConfirmsOnceThenFailsAfterSixtySecondsWithoutBond() {
    Activity screen = open(2, 123456);
    tap(screen);
    // The first tap confirms pairing on the device and opens the "Pairing…" dialog.
    assertEquals(Boolean.TRUE, shadowOf(phone).getPairingConfirmation());
    assertEquals("Pairing…|", dialog());
    Dialog pairing = ShadowDialog.getLatestDialog();

    // Reset by hand so a second confirmation would show; it stays false and the same dialog
    // remains, so only the first tap acts.
    phone.setPairingConfirmation(false);
    tap(screen);
    assertEquals(Boolean.FALSE, shadowOf(phone).getPairingConfirmation());
    assertSame(pairing, ShadowDialog.getLatestDialog());

    // The pairing dialog times out at exactly 60 seconds: still pairing at 59, failed at 60, and
    // the screen finishes 3 seconds after the failure.
    idle(Duration.ofSeconds(59));
    assertEquals("Pairing…|", dialog());
    idle(Duration.ofSeconds(1));
    assertEquals("Pairing failed|", dialog());
    idle(Duration.ofSeconds(3));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void tapOnDisplayPinSetsTheZeroPaddedPinAndShowsIt() {
    // Variant 5 with key 42 sets the pin "0042", padded to four digits, and makes no confirmation
    // call.
    tap(open(5, 42));
    assertEquals("0042", new String(shadowOf(phone).getPin()));
    assertNull(shadowOf(phone).getPairingConfirmation());
    assertEquals("Type 0042 + Enter|", dialog());
  }

  @Test
  public void bondedShowsPairedDialogThenFinishes() {
    shadowOf(phone).setName(null);
    Activity screen = open(3, 0);
    tap(screen);
    // The bond change carries BOND_BONDED by default, which gives the paired dialog with the
    // fallback name and one paired event.
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, phone);

    assertEquals("Paired|Paired with Unnamed device|", dialog());
    assertEquals(List.of("CONNECTIVITY_BT_PAIRED"), userEvents());
    // The screen stays open while the paired dialog shows and finishes only after its 3 seconds.
    assertFalse(screen.isFinishing());
    idle(Duration.ofSeconds(3));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void bondFailingAfterConfirmShowsFailureAndFinishes() {
    Activity screen = open(2, 123456);
    tap(screen);
    // A drop to BOND_NONE after confirming is treated as failure, with the same 3-second close.
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, phone, BluetoothDevice.BOND_NONE);

    assertEquals("Pairing failed|", dialog());
    idle(Duration.ofSeconds(3));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void pairingCancelForThisDeviceOrNoneFails() {
    shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
    // Bonded with a created bond so each cancel can show whether the bond gets removed.
    shadowOf(phone).setCreatedBond(true);
    tap(open(2, 123456));

    // A cancel for a different device is ignored and pairing goes on.
    send(CANCEL, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"));
    assertEquals("Pairing…|", dialog());
    // A cancel naming no device fails the pairing but keeps the bond and logs no event.
    send(CANCEL, null);
    assertEquals("Pairing failed|", dialog());
    assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
    assertEquals(List.of(), userEvents());

    // A cancel for this device removes the bond and logs a remote-cancel event; the failure dialog
    // already showing stays.
    send(CANCEL, phone);
    assertEquals("Pairing failed|", dialog());
    assertEquals(BluetoothDevice.BOND_NONE, phone.getBondState());
    assertEquals(List.of("CONNECTIVITY_BT_PAIRING_REMOTE_CANCEL"), userEvents());
  }

  @Test
  public void backRefusesPairingRemovesBondAndFinishes() {
    Activity screen = open(2, 123456);
    // Made bonding after the screen opens, as during a pairing in progress, so back has a bond to
    // remove.
    shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDING);
    shadowOf(phone).setCreatedBond(true);

    screen.onBackPressed();

    assertEquals(BluetoothDevice.BOND_NONE, phone.getBondState());
    assertEquals(List.of("CONNECTIVITY_BT_PAIRING_LOCAL_CANCEL"), userEvents());
    assertTrue(screen.isFinishing());
  }
}
