/*
 * Drives DeviceEditActivity through its text fields and Save menu item, then checks what reaches
 * the device database. Tests seed rows with Devices.store and open the editor either empty for a
 * new device or with an edit_device extra for an existing one. They then wait until the activity
 * is finishing, because the save completes on posted work before the rows can be read. Activities
 * started here are ended in tearDown, so none carries over into the next test.
 */
package com.zenrotro.belnevia.ui;

import static com.zenrotro.belnevia.ui.Devices.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceEditActivityTest {
    private DeviceEditActivity activity;

    private void open(Intent intent) {
        // A null intent opens the editor for a new device.
        activity = start(DeviceEditActivity.class, intent);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /** Types name, IP, MAC and port and taps Save. */
    private void save(String name, String ip, String mac, String port) {
        field(R.id.editTextName).setText(name);
        field(R.id.editTextIp).setText(ip);
        field(R.id.editTextMac).setText(mac);
        field(R.id.editTextPort).setText(port);
        // The fields are filled before the click because Save reads them at that moment; an empty
        // MAC or port is typed as an empty string.
        shadowOf(activity).clickMenuItem(R.id.save_device);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void addDevice_savedOnePastTheLastPosition() {
        // The stored positions 0 and 3 leave a gap, so the new device goes to 3 + 1 = 4 and not to
        // the row count of 2.
        store(device("A", 0), device("B", 3));
        open(null);
        save("Desk", "127.0.0.1", "00:11:22:aa:bb:cc", "7");
        await(activity::isFinishing);

        // Index 2 is the third row in position order: A at 0, B at 3, Desk at 4.
        Device desk = stored().get(2);
        assertEquals("Desk", desk.getName());
        assertEquals("127.0.0.1", desk.getIp());
        assertEquals("00:11:22:aa:bb:cc", desk.getMac());
        assertEquals(7, desk.getWolPort());
        assertEquals("Desk", desk.getRemoteName());
        assertEquals(4, desk.getPosition());
    }

    @Test
    public void save_refusedWithTheRightMessage() {
        store(device("Desk", 0));
        open(null);
        // Each row holds a name, IP, MAC, port and the string the refusal toast must show; 'desk'
        // is refused as already existing although the stored name is 'Desk'.
        Object[][] cases = {
                {"", "127.0.0.1", "", "", R.string.invalid_name},
                {"WEB", "127.0.0.1", "", "", R.string.invalid_name},
                {"#pc", "127.0.0.1", "", "", R.string.invalid_name},
                {"PC", "127.0.0.256", "", "", R.string.invalid_ip_address},
                {"PC", "127.0.0.1.", "", "", R.string.invalid_ip_address},
                {"PC", "127.0.0.1", "00:11:22:33:44", "", R.string.invalid_mac_address},
                {"PC", "127.0.0.1", "", "65536", R.string.invalid_port_number},
                {"PC", "127.0.0.1", "", "nine", R.string.invalid_port_number},
                {"desk", "127.0.0.1", "", "", R.string.name_exist},
        };
        for (Object[] c : cases) {
            // Toasts are cleared first, so the wait below matches this case's message and not one
            // left over from the previous row.
            ShadowToast.reset();
            save((String) c[0], (String) c[1], (String) c[2], (String) c[3]);
            String expected = activity.getString((Integer) c[4]);
            await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
            // A refused save keeps the editor open, so every case runs against the same activity.
            assertFalse(activity.isFinishing());
        }
        // None of the refused cases added a row.
        assertEquals("Desk0", names());
    }

    @Test
    public void editDevice_savedAndKeepsItsPosition() {
        store(device("A", 0), device("B", 1), device("C", 2));
        // The stored device is passed as a parcelable extra, and the editor fills its fields from
        // it.
        open(new Intent(RuntimeEnvironment.getApplication(), DeviceEditActivity.class)
                .putExtra("edit_device", stored().get(1)));
        assertEquals("B", field(R.id.editTextName).getText().toString());
        // The name cannot be changed for an existing device.
        assertFalse(field(R.id.editTextName).isEnabled());
        assertEquals("127.0.0.1", field(R.id.editTextIp).getText().toString());

        save("B", "127.0.0.1", "00:11:22:33:44:55", "9");
        await(activity::isFinishing);
        // Saving an edit leaves every position unchanged.
        assertEquals("A0 B1 C2", names());
        assertEquals("00:11:22:33:44:55", stored().get(1).getMac());
    }

    @Test
    public void bluetoothPicker_listsAnUnnamedPairedDeviceByAddress_andFillsItIn() {
        // The Bluetooth feature flag and an enabled adapter with one bonded device must both be in
        // place before the picker has anything to list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        open(null);
        activity.findViewById(R.id.deviceButton).performClick();
        // The picker dialog is shown from posted work, so the looper is run before the dialog is
        // read.
        shadowOf(getMainLooper()).idle();

        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The bonded device has no name set, so its row shows the address instead.
        assertEquals("00:11:22:33:44:55", String.valueOf(picker.getListView().getAdapter().getItem(0)));
        shadowOf(picker.getListView()).performItemClick(0);
        assertEquals("00:11:22:33:44:55", field(R.id.editTextBluetoothAddress).getText().toString());
    }
}
