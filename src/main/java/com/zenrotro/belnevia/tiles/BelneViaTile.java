/*
 * Quick-settings tile that toggles WifiService on each tap and shows whether it runs. onClick
 * starts the service through WifiService.createStartIntent or stops it with a plain Intent, then
 * paints the tile from the isRunning reading taken before the toggle. onStartListening repaints
 * the tile from a fresh isRunning call.
 */
package com.zenrotro.belnevia.tiles;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.wifi.WifiService;

@TargetApi(Build.VERSION_CODES.N)
public class BelneViaTile extends TileService
{
    @Override
    public void onClick()
    {
        // It starts as false, so a device without the Wi-Fi feature skips the toggle and the tile
        // is painted inactive.
        boolean serviceStarted = false;
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI))
        {
            final boolean running = WifiService.isRunning();

            if (!running)
                startService(WifiService.createStartIntent(this));
            else
                stopService(new Intent(this, WifiService.class));

            // For example, if the service was not running before the tap, it was just started and
            // the tile turns active.
            serviceStarted = !running;
        } // If Wi-Fi is not supported, ignore.

        final Tile tile = this.getQsTile();
        if (tile != null)
        {
            if (serviceStarted)
            {
                if (Build.VERSION.RELEASE.contains("7.1.2"))
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_wifi_service));
                tile.setState(Tile.STATE_ACTIVE);
            } // Service just started.
            else
            {
                if (Build.VERSION.RELEASE.contains("7.1.2"))
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_wifi_service2));
                tile.setState(Tile.STATE_INACTIVE);
            } // Service stopped.

            tile.updateTile();
        }
    } // End of onClick method.

    @Override
    public void onStartListening()
    {
        final Tile tile = this.getQsTile();

        if (tile != null)
        {
            // The state is read from the service rather than kept in the tile, so each time
            // listening starts, the tile matches isRunning.
            if (WifiService.isRunning())
            {
                if (Build.VERSION.RELEASE.contains("7.1.2"))
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_wifi_service));
                tile.setState(Tile.STATE_ACTIVE);
            } // Running, mark it active.
            else
            {
                if (Build.VERSION.RELEASE.contains("7.1.2"))
                    tile.setIcon(Icon.createWithResource(this, R.drawable.ic_wifi_service2));
                tile.setState(Tile.STATE_INACTIVE);
            } // Not running, mark it inactive.

            tile.updateTile();
        }
    } // End of onStartListening method.
} // End of BelneViaTile class.
