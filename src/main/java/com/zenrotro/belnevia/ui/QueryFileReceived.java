/*
 * Edit screen for the host's received-file condition, built around one sender field. The field can
 * be typed, filled from the variable picker or set by DevicePickerFragment. That one field drives
 * the saved bundle, the blurb, and whether the sender extra is offered for variable replacement.
 * On first creation it is restored from a bundle that passes validation.
 */
package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import belnevia.command.ReceivedFileCommand;

import com.zenrotro.belnevia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for the received-file condition: an optional sender. An empty sender matches a
 * file from any device.
 */
public class QueryFileReceived
        extends LocalePluginActivity
        implements View.OnClickListener, DevicePickerFragment.DeviceSelectionListener {
    /**
     * Set in initUi; the other methods use it, so it must exist before any of them runs.
     */
    private EditText senderEdit;

    public QueryFileReceived() {
        super(ReceivedFileCommand.class);
    }

    @Override protected String getBlurb() {
        String sender = senderEdit.getText().toString();

        // For example, an empty field shows the "any" string and "Laptop" shows as typed.
        if (sender.isEmpty())
            return getString(R.string.any);
        else
            return sender;
    }

    @Override protected Bundle getResultBundle() {
        return ReceivedFileCommand.buildBundle(this, senderEdit.getText().toString());
    }

    /**
     * The two variables QueryReceiver returns for a received file.
     */
    @Override protected List<String> getAdditionalVariables() {
        List<String> result = new ArrayList<>();
        // Each entry is the variable name, a newline, its label and a closing newline.
        result.add("%atfilename\n" + getString(R.string.file) + "\n");
        result.add("%atfrom\n" + getString(R.string.atfrom_title) + "\n");
        return result;
    }

    @Override protected List<String> getPassThroughVariables() {
        List<String> passThroughVariables = new ArrayList<>();

        // The sender key is listed only when the field has text, so the host scans it for
        // %variables; an empty sender has nothing to replace.
        if (!senderEdit.getText().toString().isEmpty())
            passThroughVariables.add("com.zenrotro.belnevia.extra.SENDER");

        return passThroughVariables;
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.browseButton) {
            // The picker is added without a container and reports the chosen name through
            // onDeviceSelected.
            DevicePickerFragment picker = DevicePickerFragment.newInstance(true);
            getFragmentManager().beginTransaction()
                    .add(picker, DevicePickerFragment.TAG)
                    .commit();
        } else {
            // Any other click is the variable button, which linkButtonToField tied to the sender
            // field.
            showVariablePicker(v.getId());
        }
    }

    @Override public void onDeviceSelected(String name) {
        // A picked device replaces the whole text rather than inserting at the cursor.
        senderEdit.setText(name);
    }

    @Override public boolean isInputValid() {
        // An empty sender passes too, since it means any device.
        return true;
    }

    @Override protected void initUi(Bundle savedInstanceState, Bundle extras) {
        setContentView(R.layout.activity_query_file);

        senderEdit = findViewById(R.id.editTextSender);

        ImageButton variableButton = findViewById(R.id.imageButtonSenderVar);
        linkButtonToField(variableButton, senderEdit);
        variableButton.setOnClickListener(this);

        ImageButton browseButton = findViewById(R.id.browseButton);
        browseButton.setOnClickListener(this);

        // A valid bundle without the sender extra gives an empty field.
        if ((savedInstanceState == null) && (validateBundle(extras))) {
            senderEdit.setText(extras.getString("com.zenrotro.belnevia.extra.SENDER", ""));
        }
    }
}
