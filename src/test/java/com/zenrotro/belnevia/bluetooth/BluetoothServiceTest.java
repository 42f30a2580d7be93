/*
 * Drives BluetoothService through Robolectric shadows with the test playing the peer. For
 * receiving, the test reaches the service's two RFCOMM server sockets by reflection through the
 * thread fields "serverThread" and "fileServer". It queues a connection on one of them, writes the
 * wire format into that socket's input, and waits for the service's REQUEST_QUERY broadcast. For
 * sending, the device shadow captures the socket the service opens, so the test can read what was
 * written to it. The service creates its sockets on its own threads, so every step polls with
 * await, which also runs the main looper. tearDown feeds each server one closed connection so its
 * thread can exit.
 */
package com.zenrotro.belnevia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.ui.QueryFileReceived;
import com.zenrotro.belnevia.ui.QueryMessageReceived;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.RootManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Job 11: BluetoothService receives messages and files over RFCOMM and sends files (TransferHandler). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothServiceTest.ShadowRfcommDevice.class)
public class BluetoothServiceTest {

    /** Hands the test the RFCOMM socket the app opens to a peer (the stock shadow keeps none). */
    @Implements(BluetoothDevice.class)
    public static class ShadowRfcommDevice extends ShadowBluetoothDevice {
        /**
         * Sockets the service opened, in order. The field is static and outlives a test, so setUp
         * clears it.
         */
        static final BlockingQueue<BluetoothSocket> opened = new LinkedBlockingQueue<>();
        /**
         * These fields are volatile because the service sets them on its own thread and the test
         * reads them after polling opened. They keep only the last call's values.
         */
        static volatile String address;
        static volatile UUID service;
        @RealObject private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            address = device.getAddress();
            service = uuid;
            // A bare shadowed socket with no peer. Its output sink is the only way to see what the
            // service writes.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            opened.add(socket);
            return socket;
        }
    }

    /** The adapter as on a phone: enable() only asks, and nothing can listen while the adapter is off. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowPhoneAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // Reports success without changing state, so the adapter stays off until the test sets
            // STATE_ON itself.
            return true;
        }

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Throwing while the adapter is off means the service's servers cannot start listening
            // until the adapter has been switched on.
            if (!isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            return super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    private ServiceController<BluetoothService> controller;
    private File root;

    @Before
    public void setUp() throws Exception {
        ShadowRfcommDevice.opened.clear();
        // The file server needs this permission. One test denies it again to check the refusal
        // path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        root = tmp.newFolder("defroot");
        // Registers the temporary folder as the "defroot" root, so received files are saved under
        // root/BelneVia.
        new RootManager(app).saveRoot(Robolectric.buildActivity(Activity.class).get(), "defroot",
                new Intent().setData(Uri.fromFile(root)));
        // Only create() is called here. The server threads already start from it, and the sending
        // test adds its own startCommand.
        controller = Robolectric.buildService(BluetoothService.class).create();
    }

    @After
    public void tearDown() throws IOException {
        BluetoothService service = controller.get();
        // The guard avoids a second destroy when a test has already destroyed the service.
        if (BluetoothService.isRunning()) {
            controller.destroy();
        }
        // The shadow's accept() does not end on close(): hand each server an empty peer so the
        // threads see the end of their stream and leave their loops.
        for (String thread : new String[]{"serverThread", "fileServer"}) {
            BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(service, thread), "serverSocket");
            if (server != null) {
                // Closing the feeder at once gives the accepted socket an immediate end of stream.
                connect(server).getInputStreamFeeder().close();
            }
        }
    }

    private ShadowBluetoothSocket connect(BluetoothServerSocket server) {
        ShadowBluetoothServerSocket shadow = Shadow.extract(server);
        // deviceConnected queues a connection that the server's next accept() returns. The
        // returned socket's input feeder is what the service will read.
        return Shadow.extract(shadow.deviceConnected(peer));
    }

    private BluetoothServerSocket server(String thread) {
        return await(() -> ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), thread), "serverSocket"));
    }

    /**
     * Polls for up to ten seconds and returns the first non-null value. Before each check it idles
     * the main looper, so posts and broadcasts from the service's threads get delivered. Callers
     * express a boolean condition as "cond ? true : null". fail() throws, so the null return is
     * never reached.
     */
    private static <T> T await(Supplier<T> value) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }

    private Intent awaitQuery() {
        // Only the first REQUEST_QUERY broadcast so far is returned, whichever of the two servers
        // sent it.
        return await(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(i.getAction()))
                .findFirst().orElse(null));
    }

    private static Bundle passThrough(Intent query) {
        return query.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
    }

    @Test
    public void messageReceivedOverRfcomm_becomesMessageQuery() throws Exception {
        // writeUTF writes a two-byte length followed by modified UTF-8, which is the framing the
        // message server reads.
        DataOutputStream out = new DataOutputStream(connect(server("serverThread")).getInputStreamFeeder());
        out.writeUTF("{\"from_device\":\"Laptop\",\"user_message\":\"hello bt\",\"target_device\":\"Phone\"}");
        out.flush();

        Intent query = awaitQuery();
        assertEquals(QueryMessageReceived.class.getName(), query.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        Bundle data = passThrough(query);
        assertEquals("Laptop", data.getString("com.zenrotro.belnevia.extra.FROM"));
        assertEquals("hello bt", data.getString("com.zenrotro.belnevia.extra.MESSAGE"));
        assertEquals("Phone", data.getString("com.zenrotro.belnevia.extra.TO"));
    }

    @Test
    public void fileReceivedOverRfcomm_landsInDefrootAndBecomesFileQuery() throws Exception {
        byte[] content = "file over bluetooth".getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(connect(server("fileServer")).getInputStreamFeeder());
        // The file frame is the sender name, the sender's path, a long byte count, then the bytes.
        // Only the last path component, "notes.txt", becomes the saved file's name.
        out.writeUTF("Laptop");
        out.writeUTF("/home/me/notes.txt");
        out.writeLong(content.length);
        out.write(content);
        out.flush();

        Intent query = awaitQuery();
        assertEquals(QueryFileReceived.class.getName(), query.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        assertEquals("/home/me/notes.txt", passThrough(query).getString("com.zenrotro.belnevia.extra.FILE"));
        assertEquals("Laptop", passThrough(query).getString("com.zenrotro.belnevia.extra.FROM"));
        // listFiles() returns null when the BelneVia folder was never created. In that case this
        // line throws instead of reaching the length assertion.
        File[] saved = new File(root, "BelneVia").listFiles();
        assertEquals(1, saved.length);
        assertEquals("notes.txt", saved[0].getName());
        assertEquals("file over bluetooth", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileReceived_withoutStoragePermission_notifiesAndSavesNothing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowBluetoothSocket peerSocket = connect(server("fileServer"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until notification 5 is posted, because the file server reacts on its own thread.
        await(() -> shadowOf(nm).getNotification(5));
        assertFalse(new File(root, "BelneVia").exists());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // Ends the peer's stream so the file server's handling of this connection can finish.
        peerSocket.getInputStreamFeeder().close();
    }

    @Test
    public void newTransfer_sendsFileOverRfcommToTheRequestAddress() throws Exception {
        File file = tmp.newFile("photo.jpg");
        Files.write(file.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Phone").commit();
        TransferRequest request = new TransferRequest();
        request.setFile(new FileDescription(file));
        // For this transfer the message field carries the peer's Bluetooth address.
        // ShadowRfcommDevice then records which device the socket was created for.
        request.setMessage("00:11:22:33:44:55");

        controller.withIntent(new Intent("com.zenrotro.belnevia.action.NEW_TRANSFER")
                .putExtra("com.zenrotro.belnevia.extra.REQUEST", request)).startCommand(0, 1);

        // poll() takes a timeout because the service connects on its own thread after
        // startCommand.
        BluetoothSocket socket = ShadowRfcommDevice.opened.poll(10, TimeUnit.SECONDS);
        assertNotNull("no RFCOMM socket opened", socket);
        assertEquals("00:11:22:33:44:55", ShadowRfcommDevice.address);
        assertEquals(BluetoothService.transferUuid, ShadowRfcommDevice.service);
        InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
        // 36 bytes is the whole frame: "Phone" takes 2+5, "photo.jpg" takes 2+9, the long takes 8,
        // and the body takes 10, so 7+11+8+10 = 36. Waiting for all of it means none of the reads
        // below wait on bytes that have not been written yet.
        await(() -> available(sink) >= 36 ? true : null);
        DataInputStream in = new DataInputStream(sink);
        assertEquals("Phone", in.readUTF());
        assertEquals("photo.jpg", in.readUTF());
        assertEquals(10L, in.readLong());
        byte[] body = new byte[10];
        in.readFully(body);
        assertEquals("jpeg bytes", new String(body, StandardCharsets.UTF_8));
    }

    @Test
    public void serviceStartAndStop_turnsBluetoothOnAndBackOff() {
        // Waits for the server socket, which exists only once the service has turned the adapter
        // on. destroy() is then expected to turn the adapter off again.
        server("serverThread");
        assertTrue(BluetoothService.isRunning());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        controller.destroy();
        assertFalse(BluetoothService.isRunning());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    @Config(shadows = ShadowPhoneAdapter.class)
    public void autoStart_withTheAdapterOff_serversListenOnceItIsOn() {
        // ShadowPhoneAdapter made enable() a no-op, so the servers failed to listen at create().
        // Setting STATE_ON and then sending the state-changed broadcast is what lets server(...)
        // find both sockets.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        server("serverThread");
        server("fileServer");
    }

    @Test
    public void servers_listenOnSecureRfcomm() {
        // Robolectric's secure server socket is marked encrypted (a phone's is authenticated too)
        for (String thread : new String[]{"serverThread", "fileServer"}) {
            BluetoothSocket socket = ReflectionHelpers.getField(server(thread), "mSocket");
            assertTrue(thread, ReflectionHelpers.<Boolean>getField(socket, "mEncrypt"));
        }
    }

    @Test
    public void silentPeer_holdsUpNoMessage_andEachConnectionIsClosed() throws Exception {
        BluetoothServerSocket server = server("serverThread");
        // The silent peer connects first and never writes. The second connection's message must
        // still become a query, which shows the server does not wait on one connection before
        // accepting the next.
        ShadowBluetoothSocket silent = connect(server);
        BluetoothSocket talking = ((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(peer);
        new DataOutputStream(((ShadowBluetoothSocket) Shadow.extract(talking)).getInputStreamFeeder())
                .writeUTF("{\"from_device\":\"Laptop\",\"user_message\":\"hi\"}");
        awaitQuery();
        // Passes once the service has closed the talking socket after reading its message.
        await(() -> talking.isConnected() ? null : true);
        silent.getInputStreamFeeder().close();
    }

    @Test
    public void fileCutShort_isNotReportedReceived() throws Exception {
        BluetoothSocket sender = ((ShadowBluetoothServerSocket) Shadow.extract(server("fileServer"))).deviceConnected(peer);
        DataOutputStream out = new DataOutputStream(((ShadowBluetoothSocket) Shadow.extract(sender)).getInputStreamFeeder());
        out.writeUTF("Laptop");
        out.writeUTF("notes.txt");
        out.writeLong(10);
        // The frame announces ten bytes but sends only three.
        out.write(new byte[3]);
        // the server waits for the rest on the connection it accepted, until the sender leaves
        await(() -> sender.isConnected() ? true : null);
        out.close();
        // Closing the feeder ends the stream after three of the ten bytes. The service then closes
        // the socket without broadcasting any query.
        await(() -> sender.isConnected() ? null : true);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void bluetoothOff_serversStopAccepting() throws Exception {
        for (String name : new String[]{"serverThread", "fileServer"}) {
            Thread thread = ReflectionHelpers.getField(controller.get(), name);
            BluetoothServerSocket server = server(name);
            // as when Bluetooth turns off: accept then fails at once, every time
            server.close();
            connect(server).getInputStreamFeeder().close();
            thread.join(5000);
            assertFalse(name, thread.isAlive());
        }
    }

    /**
     * Wraps available() so it can be used inside a Supplier lambda, which cannot throw
     * IOException.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
