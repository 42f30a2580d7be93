/*
 * Adapts the platform's local-only hotspot callback to a Listener, passing along the intent given
 * at construction so results can be sent back to whoever asked for the hotspot. onStarted keeps
 * the reservation so that close can release the hotspot later; before onStarted, or after a
 * failure, close does nothing.
 */
package com.zenrotro.belnevia.wifi;

import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Callback for the local only hotspot, forwarding its events to a listener
 * together with the intent that requested the hotspot.
 */
public class HotspotCallback extends WifiManager.LocalOnlyHotspotCallback {

    /**
     * Set only by onStarted, and null until the hotspot has actually started.
     */
    private WifiManager.LocalOnlyHotspotReservation reservation;

    private Intent intent;

    /**
     * The listener to call when something significant has occurred
     */
    private Listener listener;

    // a simple listener hookup
    public interface Listener {
        /**
         * Called when the hotspot has started
         *
         * @param reservation the reservation (keep it local to close the hotspot)
         */
        void onHotspotStarted(WifiManager.LocalOnlyHotspotReservation reservation, Intent source);
        /**
         * Called when the hotspot could not be started
         *
         * @param reason summarized in the {@link WifiManager.LocalOnlyHotspotCallback}
         */
        void onHotspotFailed(int reason, Intent source);

        /**
         * Called when the hotspot has been stopped
         */
        void onHotspotStopped();
    }

    public HotspotCallback(Listener listener, Intent intent) {
        this.listener = listener;
        this.intent = intent;
    }

    /**
     * Close the reservation of the local only hotspot, if one was obtained.
     */
    public void close() {
        if (reservation != null) {
            reservation.close();
        }
    }

    @Override
    public void onFailed(int reason) {
        // The reason is the platform's error code, forwarded unchanged; WifiService maps it to a
        // message for the requester.
        listener.onHotspotFailed(reason, intent);
    }

    @Override
    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
        this.reservation = reservation;
        listener.onHotspotStarted(reservation, intent);
    }

    @Override
    public void onStopped() {
        listener.onHotspotStopped();
    }
}
