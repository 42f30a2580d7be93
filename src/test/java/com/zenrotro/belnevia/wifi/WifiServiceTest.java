package com.zenrotro.belnevia.wifi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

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
        service = Robolectric.buildService(WifiService.class, WifiService.createStartIntent(app())).create();
        return service.get();
    }

    @After
    public void stop() {
        if (service != null)
            service.destroy();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void messageOn9876_becomesMessageReceivedQueryWithText_andOtherServersListen() throws Exception {
        start();
        assertTrue(WifiService.isRunning());
        send(9876, new JSONObject().put("from_device", "PC").put("user_message", "lights on")
                .put("target_device", "Phone").toString());
        Bundle data = await(() -> lastBroadcast(QUERY)).getBundle(PASS_THROUGH);
        assertEquals("PC", data.getString("com.zenrotro.belnevia.extra.FROM"));
        assertEquals("lights on", data.getString("com.zenrotro.belnevia.extra.MESSAGE"));
        assertEquals("Phone", data.getString("com.zenrotro.belnevia.extra.TO"));
        // the file and registration servers listen too
        new Socket("127.0.0.1", 9877).close();
        new Socket("127.0.0.1", 9878).close();
        service.destroy();
        service = null;
        assertFalse(WifiService.isRunning());
    }

    @Test
    public void hotspotRequest_refusedWithoutLocationPermission() {
        start().onStartCommand(WifiService.createHotspotIntent(app(), true, false, host()), 0, 1);
        assertEquals(Integer.valueOf(2), result());
        assertNotNull(notification(4));
        // with the permission but location turned off, the refusal says why
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        service.get().onStartCommand(WifiService.createHotspotIntent(app(), true, false, host()), 0, 2);
        assertEquals(app().getString(com.zenrotro.belnevia.R.string.location_error),
                lastBroadcast(DONE).getBundle("net.dinglisch.android.tasker.extras.VARIABLES").getString("%errmsg"));
    }

    @Test
    public void fileWithoutStoragePermission_postsTapToFixAndIsNotSaved() throws Exception {
        start();
        try (Socket socket = new Socket("127.0.0.1", 9877);
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            out.writeUTF("PC");
            out.writeUTF("a.txt");
            out.writeLong(1);
            out.write('x');
        } catch (IOException dropped) {
            // the server may close the connection unread
        }
        Notification shown = await(() -> notification(5));
        assertEquals(app().getString(com.zenrotro.belnevia.R.string.tap_to_fix),
                shown.extras.getString(Notification.EXTRA_TEXT));
        assertNull(lastBroadcast(QUERY));
    }
}
