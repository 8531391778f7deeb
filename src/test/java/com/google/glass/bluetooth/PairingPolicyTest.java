/*
 * Runs the booted service against bonded devices of several classes and checks which one it keeps
 * as the single paired device. The tests read the choice from the sticky PAIRED_DEVICE broadcast
 * and from the autoTether address in the TetheringService preferences. They expect other phones
 * and NAP devices to be unbonded, while audio devices keep their bonds. A newly bonded phone whose
 * services are unknown is taken only after its ACTION_UUID arrives.
 */
package com.google.glass.bluetooth;

import static android.bluetooth.BluetoothClass.Device.Major.AUDIO_VIDEO;
import static android.bluetooth.BluetoothClass.Device.Major.COMPUTER;
import static android.bluetooth.BluetoothClass.Device.Major.PHONE;
import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashSet;
import java.util.Set;

/** PairingPolicy as the service runs it: one phone or NAP device stays bonded. */
@RunWith(RobolectricTestRunner.class)
public class PairingPolicyTest {
  private static final ParcelUuid NAP =
      ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB");
  private static final ParcelUuid HFP =
      ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");

  /**
   * Keeps devices in bonding order and never shrinks, so a device unbonded later stays in the
   * adapter's bonded set with only its bond state changed.
   */
  private final Set<BluetoothDevice> bonded = new LinkedHashSet<>();

  /** A device of that major class; no uuids given: not yet known. */
  private static BluetoothDevice device(String address, int major, ParcelUuid... uuids) {
    BluetoothDevice device = Host.adapter().getRemoteDevice(address);
    shadowOf(device).setBluetoothClass(new BluetoothClass(major));
    // Null uuids make the service fetch them by SDP, which the new phone's bond checks.
    shadowOf(device).setUuids(uuids.length == 0 ? null : uuids);
    return device;
  }

  private BluetoothDevice bond(BluetoothDevice device) {
    shadowOf(device).setBondState(BOND_BONDED);
    shadowOf(device).setCreatedBond(true);
    bonded.add(device);
    // The adapter's list is replaced by the whole set each time.
    shadowOf(Host.adapter()).setBondedDevices(bonded);
    return device;
  }

  private static void send(String action, BluetoothDevice device) {
    // The bond state extra is read at send time, so the device's state must be set before sending.
    Host.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
    Host.settle();
  }

  /** The device of the sticky PAIRED_DEVICE; it must have been sent. */
  private static BluetoothDevice paired() {
    // With a null receiver this returns the last sticky intent, or null if none was sent.
    Intent sticky = Host.app().registerReceiver(
        null, new IntentFilter("com.google.glass.bluetooth.PAIRED_DEVICE"));
    // A sticky sent without a device, as after the paired phone unbonds, gives null.
    return sticky.getParcelableExtra("com.google.glass.bluetooth.EXTRA_DEVICE");
  }

  private static String stored() {
    // Null while no device is stored.
    return Host.app().getSharedPreferences("TetheringService", 0).getString("autoTether", null);
  }

  @Test
  public void keepsOnePhoneOrNapDeviceBondedAndFollowsNewBonds() throws Exception {
    BluetoothDevice otherPhone = bond(device("00:00:00:00:00:01", PHONE));
    BluetoothDevice storedPhone = bond(device("00:00:00:00:00:02", PHONE));
    BluetoothDevice nap = bond(device("00:00:00:00:00:03", COMPUTER, NAP));
    BluetoothDevice headset = bond(device("00:00:00:00:00:04", AUDIO_VIDEO, HFP));
    Host.app().getSharedPreferences("TetheringService", 0).edit()
        .putString("autoTether", storedPhone.getAddress()).commit();

    ServiceController<GlassBluetoothService> service = Host.start();
    // At boot the stored phone wins over the other phone and the NAP device, which lose their
    // bonds; the headset keeps its bond.
    assertSame(storedPhone, paired());
    assertEquals(BOND_BONDED, storedPhone.getBondState());
    assertEquals(BOND_NONE, otherPhone.getBondState());
    assertEquals(BOND_NONE, nap.getBondState());
    assertEquals(BOND_BONDED, headset.getBondState());
    assertEquals(storedPhone.getAddress(), stored());
    String dump = Host.dump(service.get());
    assertTrue(dump, dump.contains("Singly paired device: " + storedPhone + "\n"
        + "Stored singly paired device preference: " + storedPhone));

    BluetoothDevice newPhone = bond(device("00:00:00:00:00:05", PHONE));
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, newPhone);
    // The new phone has no uuids yet, so one SDP fetch starts and the choice waits.
    assertEquals(1, shadowOf(newPhone).getFetchUuidsWithSdpCount());
    assertSame(storedPhone, paired());
    send(BluetoothDevice.ACTION_UUID, newPhone);
    // Its uuids have arrived: it replaces the stored phone, which is unbonded.
    assertSame(newPhone, paired());
    assertEquals(BOND_NONE, storedPhone.getBondState());
    assertEquals(newPhone.getAddress(), stored());

    shadowOf(newPhone).setBondState(BOND_NONE);
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, newPhone);
    // Unbonding the chosen phone clears both the sticky device and the preference.
    assertNull(paired());
    assertNull(stored());
    service.destroy();
  }

  @Test
  public void waitsForBluetoothThenTakesFirstPhoneOrNapAndLeavesOthersAlone() throws Exception {
    BluetoothDevice headset = bond(device("00:00:00:00:00:01", AUDIO_VIDEO, HFP));
    BluetoothDevice nap = bond(device("00:00:00:00:00:02", COMPUTER, NAP));
    Host.grantPermissions();
    Host.givePan();
    // Boots without turning Bluetooth on here, so nothing is chosen and no PAIRED_DEVICE sticky
    // exists.
    ServiceController<GlassBluetoothService> service = Host.boot();
    assertNull(Host.app().registerReceiver(
        null, new IntentFilter("com.google.glass.bluetooth.PAIRED_DEVICE")));
    String dump = Host.dump(service.get());
    assertTrue(dump, dump.contains("Stored singly paired device preference: null"));

    Host.setBluetooth(true);
    // Once the adapter is on, the headset is passed over and the NAP device, next in bonding
    // order, is taken.
    assertSame(nap, paired());
    assertEquals(nap.getAddress(), stored());

    // Other devices bond and unbond: nothing changes.
    BluetoothDevice newHeadset = bond(device("00:00:00:00:00:03", AUDIO_VIDEO, HFP));
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, newHeadset);
    shadowOf(headset).setBondState(BOND_NONE);
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, headset);
    // A phone unbonded while its services were fetched is not taken.
    BluetoothDevice phone = bond(device("00:00:00:00:00:04", PHONE));
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, phone);
    shadowOf(phone).setBondState(BOND_NONE);
    send(BluetoothDevice.ACTION_UUID, phone);
    assertSame(nap, paired());
    // The phone's uuids came after it was unbonded, so the NAP device stays chosen and bonded.
    assertEquals(BOND_BONDED, nap.getBondState());

    // A NAP device whose services are known is taken at once.
    BluetoothDevice newNap = bond(device("00:00:00:00:00:05", COMPUTER, NAP));
    send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, newNap);
    // Its uuids are already known, so no ACTION_UUID is needed, and the old NAP device loses its
    // bond.
    assertSame(newNap, paired());
    assertEquals(BOND_NONE, nap.getBondState());
    service.destroy();
  }
}
