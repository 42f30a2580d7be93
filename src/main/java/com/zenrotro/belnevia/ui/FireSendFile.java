/*
 * Edits the settings for a send-file action: a file picked through the system document picker or
 * typed, a target device from the device picker or typed, and a send method from a spinner. The
 * base LocalePluginActivity reads these through getResultBundle, getBlurb and
 * getPassThroughVariables. On each resume a chain of grants runs in order: storage permission
 * under code 2, then Google Drive scopes under code 4, then a saved "defroot" root under code 3.
 * Each step starts the next only once its own grant is in place. Answers return through
 * onRequestPermissionsResult and onActivityResult, which carry the chain on from where it stopped.
 */
package com.zenrotro.belnevia.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import belnevia.command.SendFileCommand;
import common.support.app.permission.PermissionHolder;
import common.support.app.permission.PermissionHelper;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.DriveClient;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FireSendFile extends LocalePluginActivity implements View.OnClickListener,
		PermissionHolder, DevicePickerFragment.DeviceSelectionListener {

	private RootManager rootManager;
	private EditText fileField, targetField;
	private Spinner networkSpinner;
	private PermissionHelper permissionHelper = new PermissionHelper(this);
	// The root is asked for once per editor, so a pending or declined request is not repeated.
	private boolean rootRequested;

	/**
	 * Returns true when the last signed-in account already holds both Drive scopes; otherwise it
	 * opens the consent screen under code 4 and returns false, so callers stop the chain there and
	 * onActivityResult picks it up again.
	 */
	private boolean requestGoogleScopes() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		Scope reqScopes[] = {DriveClient.driveAppDataScope, DriveClient.driveFileScope};

		if (!GoogleSignIn.hasPermissions(account, reqScopes)) {
			GoogleSignIn.requestPermissions(
					FireSendFile.this,
					4,
					account, reqScopes[0],
					reqScopes[1]);
			return false;
		}

		return true;
	}

	/**
	 * Asks, once per editor, when no "defroot" root is saved or it has lost access; the answer
	 * arrives under code 3 and is saved there.
	 */
	private void ensureRootAccess() {
		Root root = rootManager.getRoot("defroot");

		if (!rootRequested && (root == null || !root.isAccessible(this))) {
			rootRequested = true;
			Intent intent = rootManager.getRootRequestIntent(FireSendFile.this);
			startActivityForResult(intent, 3);
		}
	}

	@Override
	public void onDeviceSelected(String name) {
		targetField.setText(name);
	}

	@Override
	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	public FireSendFile() {
		super(SendFileCommand.class);
	}

	@Override
	protected String getBlurb() {
		String path = fileField.getText().toString();
		String name = path.substring(path.lastIndexOf("/") + 1);
		return getString(R.string.blurb_send_msg_to, name, targetField.getText().toString());
	}

	@Override
	protected Bundle getResultBundle() {
		// The spinner only holds LabeledValue items, so the cast holds; the numeric value, not the
		// label, goes into the bundle.
		LabeledValue selected = (LabeledValue) networkSpinner.getSelectedItem();
		return SendFileCommand.buildBundle(this, selected.getValue(), fileField.getText()
		                                                                      .toString(),
				targetField.getText().toString());
	}

	@Override
	protected List<String> getPassThroughVariables() {
		List<String> passThroughVariables = new ArrayList<>();
		// Both keys are listed whatever the fields hold, unlike the optional fields in FireSendMsg
		// and FireSendIfttt.
		passThroughVariables.add("com.zenrotro.belnevia.extra.FILE");
		passThroughVariables.add("com.zenrotro.belnevia.extra.TARGET");
		return passThroughVariables;
	}

	@Override
	protected int getRequestedTimeout() {
		// Handed to the base class; FireSendMsg and FireWakeOnLan return half of this.
		return 60000;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Document picker result from onClick: the content URI string replaces the file text,
			// and a cancel or a null URI leaves the text as it was.
			case 1:
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					if (uri != null) {
						fileField.setText(uri.toString());
					}
				}
				break;

			// Root request from ensureRootAccess: it is saved as "defroot" only on RESULT_OK; on
			// cancel nothing is saved and rootRequested keeps it from being asked again in this
			// editor.
			case 3:
				if (resultCode == RESULT_OK) {
					rootManager.saveRoot(FireSendFile.this, "defroot", data);
				}
				break;

			// Drive scope screen returned: the root step runs whatever the result code. onResume
			// follows and reruns the chain, and rootRequested stops a second root request from
			// starting.
			case 4:
				ensureRootAccess();
				break;

			// Codes this class does not use belong to the base class.
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.browseButton) {

			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			// Limits the picker to documents on the device that can be opened as a stream, of any
			// MIME type.
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			try {
				startActivityForResult(intent, 1);
			} catch (Exception ex) {
				// No document picker available
			}

		} else if (view.getId() == R.id.deviceButton) {
			// The fragment sends the chosen name back through onDeviceSelected.
			DevicePickerFragment picker = DevicePickerFragment.newInstance(false);
			getFragmentManager().beginTransaction().
					add(picker, DevicePickerFragment.TAG).commit();
		} else {
			// The two variable buttons land here and open the variable picker for the field they
			// were linked to.
			showVariablePicker(view.getId());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 2:
				// Starts as granted and takes the first result that is not, so a single denial
				// cancels the editor; an empty grantResults array counts as granted.
				int result = PackageManager.PERMISSION_GRANTED;

				for (int res : grantResults) {
					if (res != PackageManager.PERMISSION_GRANTED) {
						result = res;
						break;
					}
				}

				if (result != PackageManager.PERMISSION_GRANTED) {
					cancelAndFinish();
				} else {
					// Same next steps as onResume, so a grant given in the dialog goes straight on
					// to Drive and root.
					if (requestGoogleScopes()) {
						ensureRootAccess();
					}
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Map<String, Integer> reasonMap = new HashMap<>();
		reasonMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				R.string.reason_write_external_storage);

		// Runs on every resume, including the return from each request screen, so the chain is
		// checked again each time; the next step runs only when checkAndRequest returns true.
		if (permissionHelper.checkAndRequest(reasonMap, 2)) {
			if (requestGoogleScopes()) {
				ensureRootAccess();
			}
		}
	}

	@Override
	protected void initUi(Bundle savedInstanceState, Bundle forwardedBundle) {
		setContentView(R.layout.activity_fire_send_file);

		// Shared by ensureRootAccess and the code-3 handler in onActivityResult.
		rootManager = new RootManager(this);

		/* Setup UI state */

		fileField = findViewById(R.id.editText);
		targetField = findViewById(R.id.editTextTarget);
		ImageButton browseButton = findViewById(R.id.browseButton);
		networkSpinner = findViewById(R.id.network);

		/* Setup UI listeners */

		browseButton.setOnClickListener(this);
		ImageButton devicePickButton = findViewById(R.id.deviceButton);
		devicePickButton.setOnClickListener(this);
		ImageButton varButton = findViewById(R.id.browseButtonVar);
		varButton.setOnClickListener(this);
		linkButtonToField(varButton, fileField);
		varButton = findViewById(R.id.deviceButtonVar);
		varButton.setOnClickListener(this);
		linkButtonToField(varButton, targetField);

		// Values, not positions, are saved: positions 0 to 4 map to 1, 2, 4, 5 and 6.
		LabeledValue lblVals[] = {
				new LabeledValue(getString(R.string.wifi_based), 1),
				new LabeledValue(getString(R.string.always_wifi), 2),
				new LabeledValue(getString(R.string.always_drive), 4),
				new LabeledValue(getString(R.string.bt_based), 5),
				new LabeledValue(getString(R.string.always_bt), 6)};

		ArrayAdapter<LabeledValue> spinnerArrayAdapter = new ArrayAdapter<>(
				this, android.R.layout.simple_spinner_item, lblVals);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		networkSpinner.setAdapter(spinnerArrayAdapter);

		/* Setup initial */

		if (savedInstanceState == null) {
			// Only on a fresh start, so restored state is not overwritten; the send method falls
			// back to 1 when the bundle lacks it.
			if (validateBundle(forwardedBundle)) {
				networkSpinner.setSelection(LabeledValue.findPosition(spinnerArrayAdapter,
						forwardedBundle.getInt("com.zenrotro.belnevia.extra.SEND_METHOD", 1)));
				fileField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.FILE"));
				targetField.setText(forwardedBundle.getString("com.zenrotro.belnevia.extra.TARGET"));
			}
		}
	}

	@Override
	public boolean isInputValid() {
		// Both file and target are required; a toast explains the refusal.
		if (fileField.getText().toString().isEmpty() ||
				targetField.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
}
