/*
 * Edits a send-message action: the message text, an optional target device, an optional TTL and a
 * send method from a spinner, each text field with a button that opens the variable picker. On
 * opening it can show an advice dialog that the user may turn off for good through a checkbox
 * saved in the default shared preferences. The advice dialog and the TTL help dialog share the
 * dontShowDialog field, so a new one dismisses any that is still showing. isInputValid requires a
 * message, and a TTL that is either empty, a number from 0 to 2419200, or a variable reference.
 */
package com.zenrotro.belnevia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import belnevia.command.SendMsgCommand;

import com.zenrotro.belnevia.R;

import java.util.ArrayList;
import java.util.List;

public class FireSendMsg extends LocalePluginActivity
		implements View.OnClickListener, DevicePickerFragment.DeviceSelectionListener {

	private EditText messageField, targetField, ttlField;
	private Spinner networkSpinner;
	/**
	 * Holds whichever dialog was shown last, advice or TTL help, so it can be dismissed before the
	 * next one replaces it.
	 */
	private AlertDialog dontShowDialog;

	@Override
	protected int getRequestedTimeout() {
		// Handed to the base class; FireSendFile returns twice this.
		return 30000;
	}

	public FireSendMsg() {
		super(SendMsgCommand.class);
	}

	private void showDontShowAgainDialog() {
		// Skipped once "dont_show_again_send_msg" is true. It becomes true only when OK is pressed
		// with the box ticked, so closing the dialog any other way shows it again next time.
		if (!PreferenceManager.getDefaultSharedPreferences(this)
		                      .getBoolean("dont_show_again_send_msg", false)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(
					new ContextThemeWrapper(this, R.style.MyCustomDialog));

			// Inflated through the custom dialog theme and with no parent, since the dialog
			// supplies the container.
			View layout = inflater.inflate(R.layout.dont_show_again, null);
			final CheckBox checkBox = layout.findViewById(R.id.checkBox);

			TextView textView = layout.findViewById(R.id.message);
			textView.setText(R.string.target_advice);

			dialog.setTitle(R.string.info)
			      .setView(layout)
			      .setPositiveButton(android.R.string.ok,
					      new DialogInterface.OnClickListener() {
						      @Override
						      public void onClick(DialogInterface dialogInterface, int id) {
							      if (checkBox.isChecked()) {
								      SharedPreferences sharedPreferences =
										      PreferenceManager.getDefaultSharedPreferences(
												      FireSendMsg.this);
								      SharedPreferences.Editor editor =
										      sharedPreferences.edit();
								      // apply() writes the flag in the background without blocking
								      // the click.
								      editor.putBoolean("dont_show_again_send_msg", true)
								            .apply();
							      }
						      }
					      });

			if (dontShowDialog != null && dontShowDialog.isShowing()) {
				dontShowDialog.dismiss();
			}

			dontShowDialog = dialog.create();
			dontShowDialog.show();
		}
	}

	@Override
	public void onDeviceSelected(String name) {
		targetField.setText(name);
	}

	@Override
	protected String getBlurb() {
		String blurb, target = targetField.getText().toString();
		// With no target the shorter blurb leaves it out, e.g. message "hi" alone, against message
		// "hi" with target "phone".
		if (target.isEmpty()) {
			blurb = getString(R.string.blurb_send_msg, messageField.getText().toString());
		} else {
			blurb = getString(R.string.blurb_send_msg_to, messageField.getText().toString(),
					targetField.getText().toString());
		}

		return blurb;
	}

	@Override
	protected Bundle getResultBundle() {
		LabeledValue selected = (LabeledValue) networkSpinner.getSelectedItem();
		return SendMsgCommand.buildBundle(this, selected.getValue(),
				messageField.getText().toString(), targetField.getText().toString(),
				ttlField.getText().toString());
	}

	@Override
	protected List<String> getPassThroughVariables() {
		List<String> passThroughVariables = new ArrayList<>();
		passThroughVariables.add("com.zenrotro.belnevia.extra.MESSAGE");

		// Target and TTL are optional, so each is listed only when filled; the message always is.
		if (!targetField.getText().toString().isEmpty()) {
			passThroughVariables.add("com.zenrotro.belnevia.extra.TARGET");
		}
		if (!ttlField.getText().toString().isEmpty()) {
			passThroughVariables.add("com.zenrotro.belnevia.extra.TTL");
		}

		return passThroughVariables;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.deviceButton) {
			DevicePickerFragment picker = DevicePickerFragment.newInstance(false);
			getFragmentManager().beginTransaction().
					add(picker, DevicePickerFragment.TAG).commit();
		} else if (id == R.id.help_button) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.info)
			      .setMessage(R.string.ttl_help)
			      .setPositiveButton(android.R.string.ok, null);

			if (dontShowDialog != null && dontShowDialog.isShowing()) {
				dontShowDialog.dismiss();
			}

			dontShowDialog = dialog.create();
			dontShowDialog.show();
		} else {
			showVariablePicker(view.getId());
		}
	}

	@Override
	protected void initUi(Bundle savedInstanceState, Bundle forwardedBundle) {
		setContentView(R.layout.activity_fire_send_msg);

		/* Setup UI state */

		messageField = findViewById(R.id.editText);
		targetField = findViewById(R.id.editTextTarget);
		ttlField = findViewById(R.id.editTextTTL);
		networkSpinner = findViewById(R.id.network);

		/* Setup UI listeners */

		ImageButton helpButton = findViewById(R.id.help_button);
		helpButton.setOnClickListener(this);

		ImageButton devicePickButton = findViewById(R.id.deviceButton);
		devicePickButton.setOnClickListener(this);

		ImageButton varButton = findViewById(R.id.buttonTextVar);
		linkButtonToField(varButton, messageField);
		varButton.setOnClickListener(this);
		varButton = findViewById(R.id.buttonTargetVar);
		linkButtonToField(varButton, targetField);
		varButton.setOnClickListener(this);
		varButton = findViewById(R.id.buttonTTLVar);
		linkButtonToField(varButton, ttlField);
		varButton.setOnClickListener(this);

		// Positions 0 to 4 map to values 1, 2, 3, 5 and 6; this list has 3 where FireSendFile has
		// 4.
		LabeledValue lblVals[] = {
				new LabeledValue(getString(R.string.wifi_based), 1),
				new LabeledValue(getString(R.string.always_wifi), 2),
				new LabeledValue(getString(R.string.always_gcm), 3),
				new LabeledValue(getString(R.string.bt_based), 5),
				new LabeledValue(getString(R.string.always_bt), 6)};

		ArrayAdapter<LabeledValue> spinnerArrayAdapter = new ArrayAdapter<>(
				this, android.R.layout.simple_spinner_item, lblVals);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		networkSpinner.setAdapter(spinnerArrayAdapter);
		/* Setup initial */

		if (savedInstanceState == null) {
			// A missing target or TTL falls back to empty text, and a missing send method to 1.
			if (validateBundle(forwardedBundle)) {
				networkSpinner.setSelection(LabeledValue.findPosition(spinnerArrayAdapter,
						forwardedBundle.getInt("com.zenrotro.belnevia.extra.SEND_METHOD", 1)));
				messageField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.MESSAGE"));
				targetField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.TARGET", ""));
				ttlField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.TTL", ""));
			}
		}

		// Runs after the fields are filled, on every initUi including recreation, unless the
		// preference has turned it off.
		showDontShowAgainDialog();
	}

	@Override
	public boolean isInputValid() {
		if (messageField.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		String ttlText = ttlField.getText().toString();

		try {
			// An empty TTL passes. A number must lie in 0 to 2419200 inclusive, so "2419200"
			// passes while "2419201" and "-1" fail; text that is not a number, or too long for a
			// long, throws and goes to the pattern check.
			if (!ttlText.isEmpty()) {
				long ttl = Long.parseLong(ttlText);

				if (ttl < 0 || ttl > 2419200L) {
					Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		} catch (NumberFormatException ex) {
			// Not a number: accept only a variable reference
			if (!ttlText.matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[" +
					"\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
				// The pattern wants "%", then a name of two or more word characters that neither
				// starts nor ends with "_", then optionally "(digits)" or "(%name)"; so "%ttl",
				// "%my_ttl(2)" and "%ttl(%idx)" pass, while "%t" and "%_ttl" fail.
				Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}
}
