/*
 * Checks that both quick-settings tiles start and stop their services and show the outcome in
 * their tile state. Tests never create WifiService or BluetoothService; they set each service's
 * static "running" field through ReflectionHelpers, and a click on a tile stops the service when
 * its field is true and starts it otherwise. System features from the shadow package manager
 * decide whether a tile acts at all. tearDown resets both fields so no test inherits another's
 * setting.
 */
package com.zenrotro.belnevia.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.zenrotro.belnevia.bluetooth.BluetoothService;
import com.zenrotro.belnevia.wifi.WifiService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 12: the quick settings tiles start and stop the Wi-Fi and Bluetooth services. The services'
 * own running flag stands for a started service: creating the real ones would open the fixed
 * ports 9876-9878 and RFCOMM listeners that outlive the test (their own tests cover them).
 */
@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Static fields can outlive a test in a shared Robolectric sandbox, so both are reset
        // after every test.
        ReflectionHelpers.setStaticField(WifiService.class, "running", false);
        ReflectionHelpers.setStaticField(BluetoothService.class, "running", false);
    }

    private void setFeature(String feature, boolean present) {
        // Whether the hardware feature exists decides if a click does anything.
        shadowOf(app.getPackageManager()).setSystemFeature(feature, present);
    }

    /** Clicks once with the service stopped and once with it running; returns the start intent. */
    private Intent assertToggles(TileService tile, Class<?> service) {
        // With the field false, a click starts the service and marks the tile active.
        tile.onClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // Setting the field the tile reads sends the second click down the stop branch.
        ReflectionHelpers.setStaticField(service, "running", true);
        tile.onClick();
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop branch does not also start the service again.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        return started;
    }

    @Test
    public void wifiTile_click_startsThenStopsWifiService() {
        setFeature(PackageManager.FEATURE_WIFI, true);
        BelneViaTile tile = Robolectric.buildService(BelneViaTile.class).create().get();
        Intent started = assertToggles(tile, WifiService.class);
        // The service's own start intent: the hotspot stays off.
        assertEquals("com.zenrotro.belnevia.action.HOTSPOT", started.getAction());
        assertFalse(started.getBooleanExtra("com.zenrotro.belnevia.extra.HOTSPOT", true));
    }

    @Test
    public void btTile_click_startsThenStopsBluetoothService() {
        setFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BelneViaBtTile tile = Robolectric.buildService(BelneViaBtTile.class).create().get();
        assertToggles(tile, BluetoothService.class);
    }

    @Test
    public void tilesWithoutTheirHardware_startNothingAndStayInactive() {
        setFeature(PackageManager.FEATURE_BLUETOOTH, false);
        setFeature(PackageManager.FEATURE_WIFI, false);
        // With neither feature present, a click on either tile starts nothing and leaves it
        // inactive.
        for (TileService tile : new TileService[]{Robolectric.buildService(BelneViaBtTile.class).create().get(),
                Robolectric.buildService(BelneViaTile.class).create().get()}) {
            tile.onClick();
            assertNull(shadowOf(app).getNextStartedService());
            assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        }
    }

    @Test
    public void tiles_onStartListening_showWhetherTheServiceRuns() {
        BelneViaTile wifi = Robolectric.buildService(BelneViaTile.class).create().get();
        BelneViaBtTile bt = Robolectric.buildService(BelneViaBtTile.class).create().get();
        // Only Wi-Fi's field is set, so each tile follows its own service's field when it starts
        // listening.
        ReflectionHelpers.setStaticField(WifiService.class, "running", true);
        wifi.onStartListening();
        bt.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, wifi.getQsTile().getState());
        assertEquals(Tile.STATE_INACTIVE, bt.getQsTile().getState());
    }
}
