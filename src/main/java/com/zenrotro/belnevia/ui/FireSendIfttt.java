/*
 * Edits an IFTTT-style trigger: an event name and up to three values, each with a button that
 * opens the variable picker for its field. The values must be filled in order, so a later one may
 * hold text only when every earlier one does. Only the event and the values that were filled in
 * are listed as pass-through variables.
 */
package com.zenrotro.belnevia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import belnevia.command.SendIftttCommand;

import com.zenrotro.belnevia.R;

import java.util.ArrayList;
import java.util.List;

public class FireSendIfttt extends LocalePluginActivity implements View.OnClickListener {

	private EditText eventField, var1Field, var2Field, var3Field;

	public FireSendIfttt() {
		super(SendIftttCommand.class);
	}

	@Override
	protected String getBlurb() {
		return getString(R.string.blurb_ifttt, eventField.getText().toString());
	}

	@Override
	protected Bundle getResultBundle() {
		return SendIftttCommand.buildBundle(this, eventField.getText().toString(),
				var1Field.getText().toString(), var2Field.getText().toString(),
				var3Field.getText().toString());
	}

	@Override
	protected List<String> getPassThroughVariables() {
		// The event is always listed; each value only when its field has text, so an empty field
		// adds no key.
		List<String> passThroughVariables = new ArrayList<>();
		passThroughVariables.add("com.zenrotro.belnevia.extra.EVENT");

		if (!var1Field.getText().toString().isEmpty()) {
			passThroughVariables.add("com.zenrotro.belnevia.extra.VAR1");
		}
		if (!var2Field.getText().toString().isEmpty()) {
			passThroughVariables.add("com.zenrotro.belnevia.extra.VAR2");
		}
		if (!var3Field.getText().toString().isEmpty()) {
			passThroughVariables.add("com.zenrotro.belnevia.extra.VAR3");
		}

		return passThroughVariables;
	}

	@Override
	public void onClick(View view) {
		// Every registered button is a variable button, so each click goes to the picker.
		showVariablePicker(view.getId());
	}

	@Override
	protected void initUi(Bundle savedInstanceState, Bundle forwardedBundle) {
		setContentView(R.layout.activity_fire_send_ifttt);

		/* Setup UI state */

		eventField = findViewById(R.id.editText);
		var1Field = findViewById(R.id.editTextVar1);
		var2Field = findViewById(R.id.editTextVar2);
		var3Field = findViewById(R.id.editTextVar3);

		/* Setup UI listeners */

		ImageButton textViewVar = findViewById(R.id.textViewVar);
		linkButtonToField(textViewVar, eventField);
		textViewVar.setOnClickListener(this);

		textViewVar = findViewById(R.id.textViewVar1);
		linkButtonToField(textViewVar, var1Field);
		textViewVar.setOnClickListener(this);

		textViewVar = findViewById(R.id.textViewVar2);
		linkButtonToField(textViewVar, var2Field);
		textViewVar.setOnClickListener(this);

		textViewVar = findViewById(R.id.textViewVar3);
		linkButtonToField(textViewVar, var3Field);
		textViewVar.setOnClickListener(this);

		/* Setup initial */

		if (savedInstanceState == null) {
			// Fields are restored only on a fresh start and only from a bundle that passes
			// validateBundle.
			if (validateBundle(forwardedBundle)) {
				eventField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.EVENT"));
				var1Field.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.VAR1"));
				var2Field.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.VAR2"));
				var3Field.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.VAR3"));
			}
		}
	}

	@Override
	public boolean isInputValid() {
		// The event name is required; the values are not.
		if (eventField.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		String var1 = var1Field.getText().toString();
		String var2 = var2Field.getText().toString();
		String var3 = var3Field.getText().toString();

		// Values must fill from the first: with var1 "a", var2 "" and var3 "c", this check passes
		// and the next refuses it, because var3 follows an empty var2.
		if (var1.isEmpty() && (!var2.isEmpty() || !var3.isEmpty())) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (var2.isEmpty() && !var3.isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
}
