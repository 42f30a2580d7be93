package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.belnevia.R;

import belnevia.command.ChangeIpCommand;

import java.util.ArrayList;
import java.util.List;

public class FireChangeIpActivity extends LocalePluginActivity implements View.OnClickListener, DevicePickerFragment.DeviceSelectionListener
{
    private EditText targetEdit;
    private EditText ipEdit;

    public FireChangeIpActivity()
    {
        super(ChangeIpCommand.class);
    } // End of FireChangeIpActivity method.

    @Override
    public void onDeviceSelected(String target)
    {
        targetEdit.setText(target);
    } // End of onDeviceSelected method.

    @Override
    protected String getBlurb()
    {
        return this.getString(R.string.blurb_change_ip, ipEdit.getText().toString(), targetEdit.getText().toString());
    } // End of getBlurb method.

    @Override
    protected Bundle getResultBundle()
    {
        return (ChangeIpCommand.buildBundle(this, targetEdit.getText().toString(), ipEdit.getText().toString()));
    } // End of getResultBundle method.

    /**
     * These extras are listed because their text may hold %variables, which isInputValid accepts
     * in place of literal values.
     */
    @Override
    protected List<String> getPassThroughVariables()
    {
        List<String> variables = new ArrayList<String>();

        variables.add("com.zenrotro.belnevia.extra.TARGET");
        variables.add("com.zenrotro.belnevia.extra.ADDRESS");

        return variables;
    } // End of getPassThroughVariables method.

    @Override
    public void onClick(View v)
    {
        // Only the device button opens the device picker; every other button opens the variable
        // picker for the field it was linked to in initUi.
        if (v.getId() == R.id.deviceButton)
        {
            final DevicePickerFragment fragment = DevicePickerFragment.newInstance(true);
            getFragmentManager().beginTransaction().add(fragment, DevicePickerFragment.TAG).commit();
        } // In that case, a device picker must be shown.
        else
        {
            showVariablePicker(v.getId());
        } // Show the variable picker.
    } // End of onClick method.

    @Override
    protected void initUi(Bundle savedInstanceState, Bundle intentBundle)
    {
        this.setContentView(R.layout.activity_change_ip);

        // Edit text control.
        targetEdit = this.findViewById(R.id.editTextTarget);
        ipEdit = this.findViewById(R.id.editTextIp);

        ImageButton pickerButton = this.findViewById(R.id.deviceButton);
        pickerButton.setOnClickListener(this);

        pickerButton = this.findViewById(R.id.deviceButtonVar);
        this.linkButtonToField(pickerButton, targetEdit);
        pickerButton.setOnClickListener(this);

        pickerButton = this.findViewById(R.id.imageButtonIpVar);
        this.linkButtonToField(pickerButton, ipEdit);
        pickerButton.setOnClickListener(this);

        // Create or restore cached data.
        if (savedInstanceState == null)
        {
            // Saved values are loaded only on first creation and only from a bundle that passes
            // validation.
            if (validateBundle(intentBundle))
            {
                targetEdit.setText(intentBundle.getString("com.zenrotro.belnevia.extra.TARGET"));
                ipEdit.setText(intentBundle.getString("com.zenrotro.belnevia.extra.ADDRESS"));
            } // Check the bundle data.
        } // First creation of the activity.
    } // End of initUi method.

    @Override
    public boolean isInputValid()
    {
        // Both target and address are required; the other checks apply only to the address.
        if (targetEdit.getText().toString().isEmpty() || ipEdit.getText().toString().isEmpty())
        {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        } // At least one field is empty.

        // Get the ip field.
        String address = ipEdit.getText().toString();
        if (!SaveFragment.isValidIp(address))
        {
            // If the address is not a literal IP it must be a variable: a % and a name of at least
            // two word characters, not starting or ending with an underscore, optionally followed
            // by an index or another variable in parentheses. Example: "%ip", "%ip(2)" and
            // "%ip(%idx)" pass; "%i" and "%ip_" fail.
            if (!address.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)"))
            {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            } // Not a variable.
        } // Not a valid IP address or ip variable.

        return true;
    } // End of isInputValid method.
} // End of FireChangeIpActivity class.
