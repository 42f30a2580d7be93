/*
 * Edits a wake-on-LAN action whose one setting is the target device, typed, picked from the device
 * picker or filled from a variable. It uses the send-info layout and button ids. The base
 * LocalePluginActivity takes the bundle, blurb and pass-through list from the target field, and an
 * empty target is refused.
 */
package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import belnevia.command.WolWakeupCommand;

import com.zenrotro.belnevia.R;

import java.util.ArrayList;
import java.util.List;

public class FireWakeOnLan extends LocalePluginActivity
		implements View.OnClickListener, DevicePickerFragment.DeviceSelectionListener {

	private EditText targetField;

	@Override
	protected int getRequestedTimeout() {
		// Handed to the base class; same as FireSendMsg, and half of FireSendFile's value.
		return 30000;
	}

	public FireWakeOnLan() {
		super(WolWakeupCommand.class);
	}

	@Override
	public void onDeviceSelected(String name) {
		targetField.setText(name);
	}

	@Override
	protected String getBlurb() {
		return getString(R.string.blurb_wol, targetField.getText().toString());
	}

	@Override
	protected Bundle getResultBundle() {
		return WolWakeupCommand.buildBundle(this, targetField.getText().toString());
	}

	@Override
	protected List<String> getPassThroughVariables() {
		List<String> passThroughVariables = new ArrayList<>();
		passThroughVariables.add("com.zenrotro.belnevia.extra.TARGET");
		return passThroughVariables;
	}

	@Override
	public void onClick(View view) {
		// deviceButtonVar, the only other registered button, falls through to the variable picker
		// for targetField.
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
			// The target is restored only on a fresh start, from a bundle accepted by
			// validateBundle.
			if (validateBundle(forwardedBundle)) {
				targetField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.TARGET"));
			}
		}
	}

	@Override
	public boolean isInputValid() {
		// Only an empty target is refused; its format is not checked here.
		if (targetField.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
}
