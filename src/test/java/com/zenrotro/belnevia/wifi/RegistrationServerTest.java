/*
 * Checks RegistrationServer on port 9878. A known device must get only its new address, keeping
 * every other stored field. An unknown device must be added at the position after the highest. The
 * test sends name, address and an optional MAC as UTF strings through Loopback.send, then polls
 * the device store until the change appears.
 */
package com.zenrotro.belnevia.wifi;

import com.zenrotro.belnevia.core.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zenrotro.belnevia.wifi.Loopback.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RegistrationServerTest {
    private RegistrationServer server;

    @After
    public void stop() throws Exception {
        // Waits at most 5 s for the server thread to end, so port 9878 is free for the next test.
        server.shutdown();
        server.join(5000);
    }

    private static Device find(String name) {
        return devices().stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
    }

    @Test
    public void knownDeviceGetsOnlyItsNewAddress_newDeviceGoesAfterTheLast() throws Exception {
        Device pc = addDevice("PC", true);
        pc.setIp("127.0.0.2");
        pc.setMac("aa:bb:cc:dd:ee:ff");
        pc.setApiKey("key");
        pc.setRemoteName("pc-remote");
        pc.setBtAddress("00:11:22:33:44:55");
        pc.setWolPort(7);
        pc.setWolPassword("01:02:03:04:05:06");
        // The clear flag left PC as the only device, so 4 is the highest position and the new NAS
        // must land at 5.
        pc.setPosition(4);
        update(pc);
        server = new RegistrationServer(app());
        server.start();

        // no MAC sent: the stored one stays
        send(9878, "PC", "127.0.0.1");
        // Waits for the address change itself, because PC exists from the start and find("PC")
        // alone would return at once.
        Device updated = await(() -> "127.0.0.1".equals(find("PC").getIp()) ? find("PC") : null);
        assertEquals("aa:bb:cc:dd:ee:ff", updated.getMac());
        assertEquals("key", updated.getApiKey());
        assertEquals("pc-remote", updated.getRemoteName());
        assertEquals("00:11:22:33:44:55", updated.getBtAddress());
        assertEquals(7, updated.getWolPort());
        assertEquals("01:02:03:04:05:06", updated.getWolPassword());
        assertEquals(4, updated.getPosition());

        send(9878, "NAS", "127.0.0.1", "0a:0b:0c:0d:0e:0f");
        Device added = await(() -> find("NAS"));
        assertEquals("0a:0b:0c:0d:0e:0f", added.getMac());
        // 4, the highest position before, plus one.
        assertEquals(5, added.getPosition());
    }
}
