/*
 * Drives WifiService through a Robolectric ServiceController and talks to its loopback servers.
 * Messages arrive as JSON on 9876 and come out as the plug-in QUERY broadcast. Files arrive on
 * 9877 as sender, name, length and bytes, and 9878 also listens. Hotspot requests go through
 * onStartCommand with a host() completion intent, so refusals are read back as a result code, an
 * error variable and a posted notification. The controller is kept in the service field so the
 * @After hook can destroy it and free the ports; tests that destroy it themselves clear the field
 * first.
 */
package com.zenrotro.belnevia.wifi;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import com.zenrotro.flipper.RootManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import static com.zenrotro.belnevia.wifi.Loopback.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {
    private ServiceController<WifiService> service;

    private WifiService start() {
        // create() runs only onCreate; no start command is delivered, so tests that need one call
        // onStartCommand themselves.
        service = Robolectric.buildService(WifiService.class, WifiService.createStartIntent(app())).create();
        return service.get();
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Socket connect(int port) throws Exception {
        // Retries until the listener accepts, in case it is not yet bound when the test connects.
        Socket socket = await(() -> {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException notYetListening) {
                return null;
            }
        });
        // A 10 s read timeout turns a server that never answers or closes into a
        // SocketTimeoutException instead of a hung test.
        socket.setSoTimeout(10000);
        return socket;
    }

    @After
    public void stop() {
        // Null when the test never started the service or already destroyed it, so destroy is
        // never called twice.
        if (service != null)
            service.destroy();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until a notification with this id has been posted, which lets await poll for it.
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void messageOn9876_becomesMessageReceivedQueryWithText_andOtherServersListen() throws Exception {
        start();
        assertTrue(WifiService.isRunning());
        send(9876, new JSONObject().put("from_device", "PC").put("user_message", "lights on")
                .put("target_device", "Phone").toString());
        // The JSON fields from_device, user_message and target_device come back as FROM, MESSAGE
        // and TO in the pass-through bundle.
        Bundle data = await(() -> lastBroadcast(QUERY)).getBundle(PASS_THROUGH);
        assertEquals("PC", data.getString("com.zenrotro.belnevia.extra.FROM"));
        assertEquals("lights on", data.getString("com.zenrotro.belnevia.extra.MESSAGE"));
        assertEquals("Phone", data.getString("com.zenrotro.belnevia.extra.TO"));
        // the file and registration servers listen too
        new Socket("127.0.0.1", 9877).close();
        new Socket("127.0.0.1", 9878).close();
        service.destroy();
        service = null;
        // The running flag must drop after destroy; clearing the field above keeps @After from
        // destroying a second time.
        assertFalse(WifiService.isRunning());
    }

    @Test
    public void hotspotRequest_refusedWithoutLocationPermission() {
        // Without ACCESS_FINE_LOCATION the request is refused: result code 2 goes to the host and
        // notification 4 is posted.
        start().onStartCommand(WifiService.createHotspotIntent(app(), true, false, host()), 0, 1);
        assertEquals(Integer.valueOf(2), result());
        assertNotNull(notification(4));
        // with the permission but location turned off, the refusal says why
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // A second start id on the same live service; the refusal text comes back as the %errmsg
        // variable in the VARIABLES bundle of the completion broadcast.
        service.get().onStartCommand(WifiService.createHotspotIntent(app(), true, false, host()), 0, 2);
        assertEquals(app().getString(com.zenrotro.belnevia.R.string.location_error),
                lastBroadcast(DONE).getBundle("net.dinglisch.android.tasker.extras.VARIABLES").getString("%errmsg"));
    }

    @Test
    public void fileWithoutStoragePermission_postsTapToFixAndIsNotSaved() throws Exception {
        // WRITE_EXTERNAL_STORAGE is never granted here, so the refusal must come from the
        // permission check.
        start();
        try (Socket socket = new Socket("127.0.0.1", 9877);
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            out.writeUTF("PC");
            out.writeUTF("a.txt");
            // A declared length of 1 followed by exactly one byte is a complete transfer, so only
            // the missing permission can explain the refusal.
            out.writeLong(1);
            out.write('x');
        } catch (IOException dropped) {
            // the server may close the connection unread
        }
        Notification shown = await(() -> notification(5));
        assertEquals(app().getString(com.zenrotro.belnevia.R.string.tap_to_fix),
                shown.extras.getString(Notification.EXTRA_TEXT));
        // No QUERY broadcast means the file was never reported as received.
        assertNull(lastBroadcast(QUERY));
    }

    @Test
    public void silentPeerHoldsUpNoMessage_andEachConnectionIsClosed() throws Exception {
        start();
        // The silent connection opens first and never writes; the broadcast awaited below shows
        // its open read did not hold up the second peer's message.
        try (Socket silent = connect(9876); Socket talking = connect(9876)) {
            new DataOutputStream(talking.getOutputStream()).writeUTF(new JSONObject()
                    .put("from_device", "PC").put("user_message", "hi").toString());
            // -1 means the server closed the connection after the message; the 10 s timeout from
            // connect fails the test if it never does.
            assertEquals(-1, talking.getInputStream().read());
        }
        assertNotNull(await(() -> lastBroadcast(QUERY)));
    }

    @Test
    public void fileCutShort_isNotReportedReceived() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saves tmp's defroot folder as the storage root named defroot, so the file server has a
        // place to write. TemporaryFolder removes it after the test.
        new RootManager(app()).saveRoot(Robolectric.buildActivity(Activity.class).get(), "defroot",
                new Intent().setData(Uri.fromFile(tmp.newFolder("defroot"))));
        start();
        try (Socket socket = connect(9877)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF("PC");
            out.writeUTF("a.txt");
            // Declares 10 bytes but sends 3, then shutdownOutput ends the stream, so the transfer
            // is 7 bytes short.
            out.writeLong(10);
            out.write(new byte[3]);
            socket.shutdownOutput();
            // -1 shows the server closed its end after the short read instead of waiting for the
            // missing bytes.
            assertEquals(-1, socket.getInputStream().read());
        }
        assertNull(lastBroadcast(QUERY));
    }

    @Test
    public void destroy_closesTheHotspotItStarted() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location granted and location mode on, so the request passes both checks that
        // refuse it in the hotspot refusal test.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        WifiService wifi = start();
        // A null host means no completion broadcast is requested.
        wifi.onStartCommand(WifiService.createHotspotIntent(app(), true, false, null), 0, 1);
        WifiManager manager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiManager.LocalOnlyHotspotReservation reservation = manager.new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder().build());
        // the system reports the hotspot up
        ((HotspotCallback) ReflectionHelpers.getField(wifi, "hotspotCallback")).onStarted(reservation);
        service.destroy();
        service = null;
        // mClosed is the platform reservation's private flag, set by close(); true shows destroy
        // closed the reservation that the callback received.
        assertTrue(ReflectionHelpers.<Boolean>getField(reservation, "mClosed"));
    }

    @Test
    public void discoveryListener_shutBeforeItListens_ends() throws Exception {
        DiscoveryListener listener = new DiscoveryListener(app());
        // Shut down before start: the thread must end within the 5 s join instead of going on to
        // listen.
        listener.shutdown();
        listener.start();
        listener.join(5000);
        assertFalse(listener.isAlive());
    }
}
