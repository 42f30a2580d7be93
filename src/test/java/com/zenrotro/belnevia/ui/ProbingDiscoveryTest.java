/*
 * Tests the list screen's probe and discovery menu items over real loopback sockets. Probing
 * starts WifiService, which the test builds and starts itself, and a peer sent on port 9878 must
 * then show up as a stored device. Discovery answers a UDP probe on port 9879 by connecting back
 * to the prober on port 9878 and sending its name and IP. close() ends the activity and the
 * service and joins any DiscoveryListener threads still running, because their answers would
 * otherwise reach the next test's server on the same port.
 */
package com.zenrotro.belnevia.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.wifi.DiscoveryListener;
import com.zenrotro.belnevia.wifi.WifiService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

import static com.zenrotro.belnevia.wifi.Loopback.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbingDiscoveryTest {
    private ActivityController<DeviceListActivity> list;
    private ServiceController<WifiService> service;

    private DeviceListActivity openMenu(int item) {
        // The activity is built here rather than through Devices.start, so close() ends it itself.
        list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(item);
        // Menu actions post their work, and idling runs that work before the test looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.get();
    }

    @After
    public void close() throws Exception {
        if (list != null)
            list.pause().stop().destroy();
        if (service != null)
            service.destroy();
        // a listener thread still waiting to answer is let finish, so it reaches no later test's server
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof DiscoveryListener)
                thread.join(12000);
    }

    @Test
    public void probing_startsWifiService_andARegisteringPeerIsAdded() throws Exception {
        addDevice("Desk", true);
        openMenu(R.id.probe);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(WifiService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so the service is created and started here with
        // start id 1.
        service = Robolectric.buildService(WifiService.class, started).create().startCommand(0, 1);

        send(9878, "Laptop", "127.0.0.1", "aa:bb:cc:dd:ee:ff");
        // Polls the stored devices until Laptop appears and returns it.
        Device laptop = await(() -> devices().stream().filter(d -> d.getName().equals("Laptop")).findFirst().orElse(null));
        assertEquals("127.0.0.1", laptop.getIp());
        assertEquals("aa:bb:cc:dd:ee:ff", laptop.getMac());
    }

    @Test
    public void probingEndedWhilePaused_isRemovedOnResume_andALaterProbingStays() {
        FragmentManager fragments = openMenu(R.id.probe).getFragmentManager();
        list.pause();
        // Idling 31 s of main-looper time while the activity is paused lets the probing run out
        // before it resumes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        list.resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The fragment of the probing that ended while paused is removed on resume.
        assertNull(fragments.findFragmentByTag(ProbingFragment.TAG));

        shadowOf(list.get()).clickMenuItem(R.id.probe);
        // A pause and resume while a probing is still running keep its fragment.
        list.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(fragments.findFragmentByTag(ProbingFragment.TAG));
    }

    @Test
    public void discovery_answersAProbeWithNameAndIpOnTheProbersPort() throws Exception {
        // The device name and the Wi-Fi address set here are what the answer must carry.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("device_name", "Tablet").commit();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        openMenu(R.id.discovery);

        // The test listens as the prober on loopback port 9878 and sends its probes from a
        // separate UDP socket.
        try (ServerSocket prober = new ServerSocket(9878, 5, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket()) {
            // Each accept waits 12 s, which covers the listener's delay of up to 9 s.
            prober.setSoTimeout(12000);
            Socket answer = null;
            // the listener answers after 0-9 s; a probe sent before it listens is sent again
            for (int i = 0; i < 2 && answer == null; i++) {
                // A short pause before each probe gives the listener time to bind.
                Thread.sleep(300);
                udp.send(new DatagramPacket("probe".getBytes(), 5, InetAddress.getLoopbackAddress(), 9879));
                try {
                    answer = prober.accept();
                } catch (SocketTimeoutException ignore) {
                }
            }
            assertNotNull(answer);
            DataInputStream in = new DataInputStream(answer.getInputStream());
            // The answer is two writeUTF strings: the name first, then the IP.
            assertEquals("Tablet", in.readUTF());
            assertEquals("192.168.1.20", in.readUTF());
            answer.close();
        }
    }
}
