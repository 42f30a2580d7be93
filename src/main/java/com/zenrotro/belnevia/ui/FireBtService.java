package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.widget.Switch;

import com.zenrotro.belnevia.R;

import belnevia.command.BtServiceCommand;

public class FireBtService extends LocalePluginActivity
{
    // User interface.
    private Switch statusSwitch;

    public FireBtService()
    {
        super(BtServiceCommand.class);
    } // End of FireBtService method.

    @Override
    protected String getBlurb()
    {
        // The blurb reads "on" or "off" from the switch.
        if (statusSwitch.isChecked())
            return this.getString(R.string.blurb_bt_service, this.getString(R.string.on));
        else
            return this.getString(R.string.blurb_bt_service, this.getString(R.string.off));
    } // End of getBlurb method.

    @Override
    protected Bundle getResultBundle()
    {
        return BtServiceCommand.buildBundle(this, statusSwitch.isChecked());
    } // End of getResultBundle method.

    @Override
    protected void initUi(Bundle savedInstanceState, Bundle intentBundle)
    {
        this.setContentView(R.layout.activity_fire_bt_service);

        // Switch button
        statusSwitch = this.findViewById(R.id.switchBt);

        // Create or restore cached data.
        if (savedInstanceState == null)
        {
            // The stored state is loaded only on first creation and only from a bundle that passes
            // validation; otherwise the switch keeps its layout default.
            if (validateBundle(intentBundle))
            {
                statusSwitch.setChecked(intentBundle.getBoolean("com.zenrotro.belnevia.extra.BT_STATUS"));
            } // Check the bundle data.
        } // First creation of the activity.
    } // End of initUi method.

    @Override
    public boolean isInputValid()
    {
        return true; // Always valid.
    } // End of isInputValid method.
} // End of FireBtService class.
