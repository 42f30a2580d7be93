/*
 * Edit screen for a Wi-Fi service action, built from two switches: one turns the service on or off
 * and one selects the hotspot. initUi builds the screen and restores both switches. getBlurb and
 * getResultBundle read the same two fields, so they depend on initUi having set them first.
 */
package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.belnevia.R;

import belnevia.command.WifiServiceCommand;

public class FireWifiService extends LocalePluginActivity
{
    // User interface.
    private Switch statusSwitch;
    /**
     * Both switches stay null until initUi runs.
     */
    private Switch hotspotSwitch;

    public FireWifiService()
    {
        // Ties the screen to WifiServiceCommand, whose buildBundle writes its result.
        super(WifiServiceCommand.class);
    } // End of FireWifiService method.

    @Override
    protected String getBlurb()
    {
        // The blurb reads "on" or "off" from the service switch, and names the hotspot when it is set.
        if (!statusSwitch.isChecked())
            return this.getString(R.string.blurb_wifi_service, this.getString(R.string.off));
        else if (hotspotSwitch.isChecked())
            return this.getString(R.string.blurb_wifi_service_hotspot, this.getString(R.string.on));
        else
            return this.getString(R.string.blurb_wifi_service, this.getString(R.string.on));
    } // End of getBlurb method.

    @Override
    protected Bundle getResultBundle()
    {
        // The hotspot flag is saved even when the service switch is off; the blurb ignores it in
        // that case.
        return WifiServiceCommand.buildBundle(this, statusSwitch.isChecked(), hotspotSwitch.isChecked());
    } // End of getResultBundle method.

    @Override
    protected void initUi(Bundle savedInstanceState, Bundle intentBundle)
    {
        // The layout must be set before findViewById, or both lookups return null.
        this.setContentView(R.layout.activity_fire_wifi_service);

        // Switch buttons
        statusSwitch = this.findViewById(R.id.switchWifi);
        hotspotSwitch = this.findViewById(R.id.switchHotspot);

        // Create or restore cached data.
        if (savedInstanceState == null)
        {
            // The stored state is loaded only on first creation and only from a bundle that passes
            // validation; otherwise the switches keep their layout defaults.
            if (validateBundle(intentBundle))
            {
                // getBoolean returns false for a missing key, so a valid bundle without these
                // extras turns both switches off.
                statusSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.belnevia.extra.WIFI_STATUS"));
                hotspotSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.belnevia.extra.HOTSPOT_STATUS"));
            } // Check the bundle data.
        } // First creation of the activity.
    } // End of initUi method.

    @Override
    public boolean isInputValid()
    {
        // No combination of the two switches is rejected, so every state can be saved.
        return true; // Always valid.
    } // End of isInputValid method.
} // End of FireWifiService class.
