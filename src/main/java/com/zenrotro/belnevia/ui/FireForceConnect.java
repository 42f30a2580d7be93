package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.belnevia.R;

import belnevia.command.ForceConnectCommand;

import java.util.ArrayList;
import java.util.List;

public class FireForceConnect extends LocalePluginActivity implements View.OnClickListener
{
    // User interface.
    private EditText ssidEdit;

    public FireForceConnect()
    {
        super(ForceConnectCommand.class);
    } // End of FireForceConnect method.

    @Override
    protected String getBlurb()
    {
        return this.getString(R.string.blurb_force_connect, ssidEdit.getText().toString());
    } // End of getBlurb method.

    @Override
    protected Bundle getResultBundle()
    {
        return (ForceConnectCommand.buildBundle(this, ssidEdit.getText().toString()));
    } // End of getResultBundle method.

    @Override
    protected List<String> getPassThroughVariables()
    {
        List<String> variables = new ArrayList<String>();

        variables.add("com.zenrotro.belnevia.extra.SSID");

        return variables;
    } // End of getPassThroughVariables method.

    @Override
    public void onClick(View v)
    {
        // The only listener here is the SSID variable button.
        this.showVariablePicker(v.getId());
    } // End of onClick method.

    @Override
    protected void initUi(Bundle savedInstanceState, Bundle intentBundle)
    {
        this.setContentView(R.layout.activity_fire_force_connect);

        ssidEdit = this.findViewById(R.id.editTextSsid);
        ImageButton ssidButton = findViewById(R.id.ssidButtonVar);
        ssidButton.setOnClickListener(this);
        this.linkButtonToField(ssidButton, ssidEdit);

        // Create or restore cached data.
        if (savedInstanceState == null)
        {
            // Saved values are loaded only on first creation and only from a bundle that passes
            // validation.
            if (validateBundle(intentBundle))
            {
                ssidEdit.setText(intentBundle.getString("com.zenrotro.belnevia.extra.SSID"));
            } // Check the bundle data.
        } // First creation of the activity.
    } // End of initUi method.

    @Override
    public boolean isInputValid()
    {
        // Only emptiness is checked; any non-empty SSID text is accepted.
        if (ssidEdit.getText().toString().isEmpty())
        {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        } // Not a valid input.

        return true;
    } // End of isInputValid method.
} // End of FireForceConnect class.
