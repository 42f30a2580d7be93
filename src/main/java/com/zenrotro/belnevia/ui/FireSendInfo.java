/*
 * Edits a send-info action whose only setting is the target device, typed, picked from the device
 * picker or filled from a variable. The base LocalePluginActivity builds the saved bundle, blurb
 * and pass-through list from that one field, and isInputValid refuses an empty target.
 */
package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import belnevia.command.SendInfoCommand;

import com.zenrotro.belnevia.R;

import java.util.ArrayList;
import java.util.List;

public class FireSendInfo extends LocalePluginActivity implements View.OnClickListener,
		DevicePickerFragment.DeviceSelectionListener {

	private EditText targetField;

	@Override
	public void onDeviceSelected(String name) {
		targetField.setText(name);
	}

	public FireSendInfo() {
		super(SendInfoCommand.class);
	}

	@Override
	protected String getBlurb() {
		return getString(R.string.blurb_send_info, targetField.getText().toString());
	}

	@Override
	protected Bundle getResultBundle() {
		return SendInfoCommand.buildBundle(this, targetField.getText().toString());
	}

	@Override
	protected List<String> getPassThroughVariables() {
		List<String> passThroughVariables = new ArrayList<>();
		passThroughVariables.add("com.zenrotro.belnevia.extra.TARGET");
		return passThroughVariables;
	}

	@Override
	public void onClick(View view) {
		// deviceButton opens the picker, which answers through onDeviceSelected; deviceButtonVar,
		// the other registered button, falls through to the variable picker.
		if (view.getId() == R.id.deviceButton) {
			DevicePickerFragment picker = DevicePickerFragment.newInstance(false);
			getFragmentManager().beginTransaction().
					add(picker, DevicePickerFragment.TAG).commit();
		} else {
			showVariablePicker(view.getId());
		}
	}

	@Override
	protected void initUi(Bundle savedInstanceState, Bundle forwardedBundle) {
		// Same layout as FireWakeOnLan, which uses the same two button ids.
		setContentView(R.layout.activity_fire_info);

		/* Setup UI state */

		targetField = findViewById(R.id.editTextTarget);

		/* Setup UI listeners */

		ImageButton devicePickButton = findViewById(R.id.deviceButton);
		devicePickButton.setOnClickListener(this);
		devicePickButton = findViewById(R.id.deviceButtonVar);
		linkButtonToField(devicePickButton, targetField);
		devicePickButton.setOnClickListener(this);

		/* Setup initial */

		if (savedInstanceState == null) {
			// The target is restored only on a fresh start, from a bundle that passes
			// validateBundle.
			if (validateBundle(forwardedBundle)) {
				targetField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.TARGET"));
			}
		}
	}

	@Override
	public boolean isInputValid() {
		if (targetField.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
}
