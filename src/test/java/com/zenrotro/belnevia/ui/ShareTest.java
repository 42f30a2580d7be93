/*
 * Follows a share from SendMsg to the peer. The activity picks a send method and starts
 * HelperService, and the test hands that intent to HelperServiceDriver.handle. The result is then
 * checked at a loopback server socket, at a recorded Bluetooth socket, or in the result broadcast
 * to the host. setUp stores a device PC with a remote name and a Bluetooth address and sets this
 * phone's name, so every message names both ends. File shares are served by SharedFiles as a
 * content provider; over Wi-Fi they also start a NEW_TRANSFER, which the test passes to a
 * WifiService it built.
 */
package com.zenrotro.belnevia.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.services.HelperService;
import com.zenrotro.belnevia.services.HelperServiceDriver;
import com.zenrotro.belnevia.wifi.WifiService;
import com.zenrotro.flipper.RootManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.zenrotro.belnevia.wifi.Loopback.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Extra carrying the chosen send method: in the tests below, 2 is Wi-Fi, 3 is cloud text, 4 is
     * cloud file and 6 is Bluetooth.
     */
    private static final String METHOD = "com.zenrotro.belnevia.extra.SEND_METHOD";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private ServiceController<WifiService> wifi;

    /** A sharing app's content provider serving one file, with the columns DocumentFile reads. */
    public static class SharedFiles extends ContentProvider {
        /**
         * Set by each file test before the provider is registered; every URI serves this one file.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Fills only the columns asked for, giving display name, size and MIME type, and null
            // for any other column.
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals("_display_name") ? file.getName() : columns[i].equals("_size") ? file.length()
                        : columns[i].equals("mime_type") ? "text/plain" : null;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI and mode opens the same file read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** Keeps the last Bluetooth socket that connected, to read what was written to it. */
    @Implements(BluetoothSocket.class)
    public static class ShadowRecordedSocket extends ShadowBluetoothSocket {
        /**
         * Static so the test can still reach the socket after the send has returned.
         */
        static BluetoothSocket last;
        @RealObject
        BluetoothSocket real;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Recorded before the inherited connect runs, so the socket is kept even if that
            // connect throws.
            last = real;
            super.connect();
        }
    }

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("device_name", "Phone")
                .putBoolean("dont_show_again_send_msg", true).commit();
        // The stored PC gets a remote name and a Bluetooth address, and update writes them back to
        // the database.
        Device pc = addDevice("PC", true);
        pc.setRemoteName("pc-remote");
        pc.setBtAddress("00:11:22:33:44:55");
        update(pc);
    }

    @After
    public void tearDown() {
        // Only the file test over Wi-Fi builds WifiService, so the field is null elsewhere.
        if (wifi != null)
            wifi.destroy();
    }

    /** Opens SendMsg on a share, picks the network, and clicks send once the devices are loaded. */
    private void share(Intent intent, int network, boolean allDevices) throws Exception {
        SendMsg activity = Robolectric.buildActivity(SendMsg.class, intent).setup().get();
        Spinner devices = activity.findViewById(R.id.spinnerDevices);
        // Devices load asynchronously, so the network and all-devices choices are made only after
        // the spinner has entries.
        await(() -> devices.getCount() > 0);
        ((Spinner) activity.findViewById(R.id.network)).setSelection(network);
        // Idling lets the network selection take effect before the switch is set and send is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Switch) activity.findViewById(R.id.checkBoxAll)).setChecked(allDevices);
        activity.findViewById(R.id.fab_send).performClick();
    }

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Intent file(String path) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://test.share/" + path));
    }

    private static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void shareText_viaWifi_jsonArrivesAtThePeer() throws Exception {
        // The peer listens on loopback port 9876, where the Wi-Fi send connects.
        try (ServerSocket peer = new ServerSocket(9876, 5, InetAddress.getLoopbackAddress())) {
            // Network index 0 picks Wi-Fi, and false sends to the one selected device only.
            share(text("hello"), 0, false);
            Intent send = nextService();
            assertEquals(2, send.getIntExtra(METHOD, 0));
            // Runs the service's work directly on the intent SendMsg started.
            HelperServiceDriver.handle(send);
            peer.setSoTimeout(5000);
            try (Socket socket = peer.accept()) {
                // The message arrives as a single writeUTF string of JSON.
                JSONObject json = new JSONObject(new DataInputStream(socket.getInputStream()).readUTF());
                assertEquals("Phone", json.getString("from_device"));
                assertEquals("hello", json.getString("user_message"));
                // The target is the device's remote name, not its stored name.
                assertEquals("pc-remote", json.getString("target_device"));
            }
        }
    }

    @Test
    public void sendText_viaWifi_reportsNoTargetUnknownDeviceAndNoPeerToTheHost() throws Exception {
        String notFound = app().getString(R.string.no_device_found);
        // null gives no target at all, Nobody is not a stored device, and PC is stored.
        for (String target : new String[]{null, "Nobody", "PC"}) {
            // Broadcasts are cleared so that lastBroadcast reads this round's result.
            shadowOf(app()).clearBroadcastIntents();
            HelperServiceDriver.handle(HelperService.createSendIntent(app(), 2, "hi", host(), target, -1));
            // All three rounds end with result 2, the same failure code the cloud tests below get.
            assertEquals(Integer.valueOf(2), result());
            String error = lastBroadcast(DONE).getBundle("net.dinglisch.android.tasker.extras.VARIABLES").getString("%errmsg");
            // nothing listens on 9876 for PC: the connection error is passed on
            assertTrue(error, "PC".equals(target) ? error.contains("Connect") : error.equals(notFound));
        }
    }

    @Test
    @Config(shadows = ShadowRecordedSocket.class)
    public void shareText_viaBluetooth_jsonWrittenToTheRfcommSocket() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        share(text("hello bt"), 2, false);
        Intent send = nextService();
        // Network index 2 picks Bluetooth, which is method 6.
        assertEquals(6, send.getIntExtra(METHOD, 0));
        // The HOST extra is added by hand before handle, and result() then reads -1 after the
        // write.
        send.putExtra("com.zenrotro.belnevia.extra.HOST", host());
        HelperServiceDriver.handle(send);
        assertEquals(Integer.valueOf(-1), result());
        // The shadow of the socket that connected holds the bytes written to it.
        ShadowRecordedSocket socket = Shadow.extract(ShadowRecordedSocket.last);
        // The socket was opened to the Bluetooth address stored for PC.
        assertEquals("00:11:22:33:44:55", ShadowRecordedSocket.last.getRemoteDevice().getAddress());
        JSONObject json = new JSONObject(new DataInputStream(socket.getOutputStreamSink()).readUTF());
        assertEquals("hello bt", json.getString("user_message"));
        assertEquals("pc-remote", json.getString("target_device"));
    }

    @Test
    public void shareTextToAllDevices_viaCloudWithNoTarget_stopsAtPlayServicesCheck() throws Exception {
        // Index 1 picks the cloud, and true sends to all devices, so no TARGET extra is set.
        share(text("to all"), 1, true);
        Intent send = nextService();
        assertEquals(3, send.getIntExtra(METHOD, 0));
        assertFalse(send.hasExtra("com.zenrotro.belnevia.extra.TARGET"));
        send.putExtra("com.zenrotro.belnevia.extra.HOST", host());
        HelperServiceDriver.handle(send);
        // Play services are unusable here: the host is told it failed
        assertEquals(Integer.valueOf(2), result());
    }

    @Test
    public void shareFile_viaWifi_landsInTheDefrootBelneViaFolder_andIsQueried() throws Exception {
        // File shares need storage permission before SendMsg sets up the file.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedFiles.file = temp.newFile("notes.txt");
        Files.write(SharedFiles.file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(SharedFiles.class, "test.share");
        File root = temp.newFolder("root");
        wifi = Robolectric.buildService(WifiService.class).create();

        Activity picker = Robolectric.buildActivity(Activity.class).get();
        // Saves the temporary folder as the defroot root, where received files are written.
        new RootManager(picker).saveRoot(picker, "defroot", new Intent().setData(Uri.fromFile(root)));
        share(file("notes.txt"), 0, false);
        Intent upload = nextService();
        assertEquals(2, upload.getIntExtra(METHOD, 0));
        HelperServiceDriver.handle(upload);
        // The Wi-Fi file send starts a NEW_TRANSFER, which the test passes on to WifiService by
        // hand with start id 2.
        Intent transfer = nextService();
        assertEquals("com.zenrotro.belnevia.action.NEW_TRANSFER", transfer.getAction());
        wifi.get().onStartCommand(transfer, 0, 2);

        // Waits for the query broadcast, whose pass-through bundle names the file and the sender.
        Bundle data = await(() -> lastBroadcast(QUERY)).getBundle(PASS_THROUGH);
        assertEquals("notes.txt", data.getString("com.zenrotro.belnevia.extra.FILE"));
        assertEquals("Phone", data.getString("com.zenrotro.belnevia.extra.FROM"));
        // The received file is written under a BelneVia folder in the root, with its body intact.
        File[] saved = new File(root, "BelneVia").listFiles();
        assertEquals(1, saved.length);
        assertEquals("notes.txt", saved[0].getName());
        assertEquals("file body", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void shareFileViaInternet_uploadsWithCloudMethod4_stopsAtSignIn() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedFiles.file = temp.newFile("a.txt");
        Robolectric.setupContentProvider(SharedFiles.class, "test.share");
        share(file("a.txt"), 1, false);
        Intent upload = nextService();
        // The cloud network with a file share selects method 4.
        assertEquals(4, upload.getIntExtra(METHOD, 0));
        upload.putExtra("com.zenrotro.belnevia.extra.HOST", host());
        HelperServiceDriver.handle(upload);
        // no Wi-Fi transfer; the cloud upload ends at the missing Google account
        assertNull(nextService());
        // Result 2, the same failure code the text cloud share gets.
        assertEquals(Integer.valueOf(2), result());
    }

    @Test
    public void shareFile_withoutStoragePermission_requestsItAndSetsNothingUp() throws Exception {
        SendMsg activity = Robolectric.buildActivity(SendMsg.class, file("a.txt")).setup().get();
        // Opening on a file share without the permission requests it at once.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.findViewById(R.id.editText).isEnabled());
        // refused: still no file setup, and sending is refused for the empty message
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertTrue(activity.findViewById(R.id.editText).isEnabled());
        // Sending with the empty message starts no service.
        activity.findViewById(R.id.fab_send).performClick();
        assertNull(nextService());
    }
}
