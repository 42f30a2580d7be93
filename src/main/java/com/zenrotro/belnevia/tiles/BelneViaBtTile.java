/*
 * Quick-settings tile that starts or stops BluetoothService on each tap and shows whether it runs.
 * onClick reads BluetoothService.isRunning once, toggles the service and paints the tile from that
 * reading. onStartListening repaints it from a fresh isRunning call, so the two methods keep no
 * shared state of their own.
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
import com.zenrotro.belnevia.bluetooth.BluetoothService;

@TargetApi(Build.VERSION_CODES.N)
public class BelneViaBtTile extends TileService
{
    @Override
    public void onClick()
    {
        boolean serviceStarted;
        // Without the Bluetooth feature the service is left alone and the tile is painted
        // inactive.
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
        {
            final boolean running = BluetoothService.isRunning();

            if (!running)
                startService(new Intent(this, BluetoothService.class));
            else
                stopService(new Intent(this, BluetoothService.class));

            // The value comes from the reading taken before the toggle. For example, running true
            // means stopService was sent, so serviceStarted is false and the tile turns inactive.
            serviceStarted = !running;
        } // If Bluetooth is not supported, ignore.
        else
            serviceStarted = false;

        final Tile tile = this.getQsTile();
        // getQsTile can return null, and in that case the tile is left untouched.
        if (tile != null)
        {
            if (serviceStarted)
            {
                // The icon is swapped only when the release string contains "7.1.2". On other
                // releases only the state changes.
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

            // The setters only change the local Tile object, and updateTile pushes them to the
            // panel.
            tile.updateTile();
        }
    } // End of onClick method.

    @Override
    public void onStartListening()
    {
        final Tile tile = this.getQsTile();

        if (tile != null)
        {
            if (BluetoothService.isRunning())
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
} // End of BelneViaBtTile class.
