/*
 * Lets the user send typed or shared text, or one or more shared files, to a device picked from a
 * loader-filled spinner over one of three network choices, passing the work to HelperService
 * through start intents. onCreate reads the launching intent. Plain text shows the TTL controls.
 * File shares first need the external storage permission, and when it has to be asked for,
 * onRequestPermissionsResult repeats the same setup. Both paths end in showAdvice, which shows a
 * one-time tip dialog and then asks rootManager for the "defroot" root, whose granted result
 * onActivityResult saves. The chosen device name is kept in target across recreation and
 * reselected whenever the device list loads.
 */
package com.zenrotro.belnevia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import common.support.app.permission.PermissionHelper;
import common.support.app.permission.PermissionHolder;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.services.HelperService;
import com.zenrotro.belnevia.ui.devicelist.DeviceListLoader;
import com.zenrotro.belnevia.wifi.WifiService;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendMsg extends Activity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<List<Device>>, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, PermissionHolder {
    private RootManager rootManager;
    private Spinner deviceSpinner;
    private Spinner networkSpinner;
    private EditText ttlInput;
    private EditText messageText;
    private TextView titleView;
    private TextView ttlLabel;
    private ImageButton helpButton;
    /**
     * Set once a file share is set up; it switches onClick to the upload path and keeps network
     * changes from touching the TTL controls.
     */
    private boolean sendingFiles;
    private ArrayAdapter<Device> deviceAdapter;
    private Switch allDevicesSwitch;
    /**
     * Shared file URIs to upload, filled from EXTRA_STREAM either in onCreate or after the
     * permission result; each one becomes its own upload request.
     */
    private ArrayList<Uri> uris = new ArrayList<>();
    /**
     * The one dialog the activity owns; each new dialog dismisses the previous one first, and
     * onDestroy dismisses whatever is still showing so no window outlives the activity.
     */
    private AlertDialog dialog;
    /**
     * Device name to select: the TARGET extra on first launch, or the saved state after
     * recreation, then updated whenever the device spinner selection changes.
     */
    private String target;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Returns early when a root stored under "defroot" exists and reports itself accessible;
     * otherwise starts rootManager's request intent with request code 2, which onActivityResult
     * handles. A null intent starts nothing.
     */
    private void requestRoot() {
        Root root = rootManager.getRoot("defroot");
        if (root != null) {
            if (root.isAccessible(this)) {
                return;
            }
        }

        Intent intent = rootManager.getRootRequestIntent(this);
        if (intent != null) {
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Runs from the tip dialog's OK button; only a ticked box writes the flag that makes
     * showAdvice skip the dialog on later launches.
     */
    private void saveDontShowAgain(CheckBox checkbox, DialogInterface dialogInterface, int which) {
        if (checkbox.isChecked()) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("dont_show_again_send_msg", true).apply();
        }
    }

    /**
     * The dismiss listener fires for OK, back and outside taps alike, so the root request follows
     * however the tip closes, except for plain text shares.
     */
    private void onAdviceDismissed(DialogInterface dialogInterface) {
        if ("text/plain".equals(getIntent().getType())) {
            return;
        }

        requestRoot();
    }

    /**
     * Selects the first entry whose name equals target and stops; with no match the spinner keeps
     * its current selection. Selecting fires onItemSelected, which writes the same name back to
     * target.
     */
    private void selectTargetDevice() {
        int count = deviceAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Device device = deviceAdapter.getItem(i);
            if (device != null) {
                if (device.getName().equals(target)) {
                    deviceSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * With the flag unset, shows the tip and leaves the root request to its dismiss listener; with
     * the flag set, requests root at once, whatever the shared type.
     */
    private void showAdvice() {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dont_show_again_send_msg", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.MyCustomDialog));
            View layout = inflater.inflate(R.layout.dont_show_again, null);
            final CheckBox checkbox = layout.findViewById(R.id.checkBox);
            TextView textView = layout.findViewById(R.id.message);
            textView.setText(R.string.target_advice);

            builder.setTitle(R.string.info).setView(layout).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> saveDontShowAgain(checkbox, dialogInterface, i)).setOnDismissListener(dialogInterface -> onAdviceDismissed(dialogInterface));
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        } else {
            requestRoot();
        }

    }

    /**
     * Built at construction with this activity; checkAndRequest is called with request code 1,
     * which onRequestPermissionsResult handles.
     */
    private PermissionHelper helper = new PermissionHelper(this);

    @Override
    public PermissionHelper getPermissionHelper() {
        return helper;
    }

    @Override
    public void onLoadFinished(Loader<List<Device>> loader, List<Device> data) {
        // Replaces the list while auto-notify is off, then notifies once;
        // ArrayAdapter.notifyDataSetChanged turns auto-notify back on, so it is switched off again
        // right after.
        deviceAdapter.clear();
        deviceAdapter.addAll(data);
        deviceAdapter.notifyDataSetChanged();
        deviceAdapter.setNotifyOnChange(false);
        // Runs on every reload, so a refreshed list keeps the user's device while its name is
        // still present.
        if (target != null) {
            selectTargetDevice();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the request started in requestRoot is stored; a cancelled
        // request leaves the saved root unchanged.
        if (requestCode != 2 || resultCode != RESULT_OK)
            return;

        rootManager.saveRoot(this, "defroot", data);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // A checked all-devices switch disables the device spinner, because that send passes no
        // target name.
        deviceSpinner.setEnabled(!b);
    }

    @Override
    public void onClick(View view) {
        // The help button shows the TTL explanation; every other click arrives from the send
        // button.
        if (view.getId() == R.id.help_button) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info).setMessage(R.string.ttl_help).setPositiveButton(android.R.string.ok, null);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.show();
        } else {
            // Rejects the send when no devices are loaded, or when the message field is visible
            // and empty.
            if (deviceAdapter.getCount() == 0 ||
                    (messageText.getText().toString().isEmpty() && messageText.getVisibility() == View.VISIBLE)) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return;
            }

            // File uploads need one named device, so a checked switch rejects them, even though
            // file mode hides the switch.
            if (sendingFiles && allDevicesSwitch.isChecked()) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return;
            }

            // The value is 2, 3 or 6, from the array built in onCreate.
            int network = ((LabeledValue) networkSpinner.getSelectedItem()).getValue();
            if (!sendingFiles) {
                String ttlString = ttlInput.getText().toString();
                // An empty field leaves ttl at -1, which is passed on as is. Otherwise the value
                // must lie in 0..2,419,200 (60·60·24·28): "100" passes, while "-5", "3000000" or
                // "abc" show the invalid-input toast and keep the activity open.
                long ttl = -1;
                try {
                    if (!ttlString.isEmpty()) {
                        ttl = Long.parseLong(ttlString);
                        if (ttl < 0 || ttl > (60 * 60 * 24 * 28))
                            throw new NumberFormatException();
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent;
                // The all-devices path applies only when the switch is both checked and visible.
                // It always passes the cloud method 3 as the network and no target name.
                if (allDevicesSwitch.isChecked() && allDevicesSwitch.getVisibility() == View.VISIBLE) {
                    intent = HelperService.createSendIntent(this, 3, messageText.getText().toString(), null, null, ttl);
                } else {
                    // Otherwise the message goes over the selected network to the selected device,
                    // with its toString used as the target name.
                    intent = HelperService.createSendIntent(this, network, messageText.getText().toString(), null, deviceSpinner.getSelectedItem().toString(), ttl);
                }
                startService(intent);
            } else {
                // URIs that give no DocumentFile, or that FileDescription rejects with
                // IllegalArgumentException, are skipped without a message.
                for (Uri uri : uris) {
                    TransferRequest request = new TransferRequest();
                    request.setTarget(deviceSpinner.getSelectedItem().toString());

                    DocumentFile file = DocumentFile.fromSingleUri(this, uri);
                    if (file == null) {
                        continue;
                    }

                    try {
                        FileDescription description = new FileDescription(file);
                        request.setFile(description);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }

                    request.setSent(true);
                    // Network 3 is passed to uploads as 4, while 2 and 6 pass unchanged; the data
                    // URI and the read-grant flag carry access to the shared file along with the
                    // intent.
                    Intent intent = HelperService.createUploadIntent(this, network == 3 ? 4 : network, request, null);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startService(intent);
                }
            }

            // Finishes after starting the services, even when every file was skipped.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_msg);
        rootManager = new RootManager(this);
        messageText = findViewById(R.id.editText);
        deviceSpinner = findViewById(R.id.spinnerDevices);
        // Auto-notify stays off so the spinner refreshes only when the loader callbacks call
        // notifyDataSetChanged.
        deviceAdapter = new ArrayAdapter<Device>(SendMsg.this, android.R.layout.simple_spinner_item);
        networkSpinner = findViewById(R.id.network);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceAdapter.setNotifyOnChange(false);
        deviceSpinner.setAdapter(deviceAdapter);
        deviceSpinner.setOnItemSelectedListener(this);
        titleView = findViewById(R.id.textView);
        allDevicesSwitch = findViewById(R.id.checkBoxAll);
        allDevicesSwitch.setOnCheckedChangeListener(this);
        // The switch starts hidden while WifiService is running; selecting network 3 in
        // onItemSelected shows it again.
        if (WifiService.isRunning()) {
            allDevicesSwitch.setVisibility(View.GONE);
        }

        ttlLabel = findViewById(R.id.textViewTTL);
        ttlInput = findViewById(R.id.editTextTTL);
        helpButton = findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);

        ImageButton imageButton = findViewById(R.id.fab_send);
        imageButton.setClipToOutline(true);
        imageButton.setOnClickListener(this);

        // The numbers are the network values that onClick and onItemSelected read; the first
        // entry, 2, is selected at start.
        final LabeledValue[] networks = new LabeledValue[]{
                new LabeledValue(getString(R.string.via_socket), 2),
                new LabeledValue(getString(R.string.via_internet), 3),
                new LabeledValue(getString(R.string.via_bluetooth), 6)
        };
        ArrayAdapter<LabeledValue> adapter = new ArrayAdapter<LabeledValue>(this,
                android.R.layout.simple_spinner_item, networks);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        networkSpinner.setAdapter(adapter);
        networkSpinner.setOnItemSelectedListener(this);

        // A fresh launch takes the target from the intent extra; a recreation takes the name saved
        // in onSaveInstanceState, which the spinner may have changed.
        if (savedInstanceState == null) {
            target = getIntent().getStringExtra("com.zenrotro.extra.TARGET");
        } else {
            target = savedInstanceState.getString("target");
        }

        // ShortcutManager exists from API 25, so older devices skip the usage report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager sm = getSystemService(ShortcutManager.class);
            if (sm != null)
                sm.reportShortcutUsed("sendDirect");
        }

        //Get the intent that started this activity
        final String type = getIntent().getType();
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) && type != null) {
            if (type.equals("text/plain") && getIntent().hasExtra(Intent.EXTRA_TEXT)) {
                ttlInput.setVisibility(View.VISIBLE);
                ttlLabel.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                // The text is copied in only on first creation, so edits made before a recreation
                // survive through the EditText's restored state.
                if (savedInstanceState == null) {
                    messageText.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
                }
                sendingFiles = false;
                showAdvice();
            } else {
                // Any other single share is treated as a file. When checkAndRequest returns true,
                // setup runs now; otherwise onRequestPermissionsResult repeats it for request code
                // 1.
                Map<String, Integer> permissions = new HashMap<>();
                permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.reason_write_external_storage);
                if (helper.checkAndRequest(permissions, 1)) {
                    Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        uris.add(uri);
                        messageText.setText(uri.toString());
                    }
                    sendingFiles = true;
                    messageText.setEnabled(false);
                    titleView.setText(R.string.file);
                    allDevicesSwitch.setVisibility(View.GONE);
                    showAdvice();
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()) && type != null) {
            Map<String, Integer> permissions = new HashMap<>();
            permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.reason_write_external_storage);
            if (helper.checkAndRequest(permissions, 1)) {
                ArrayList<Uri> filesUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // Joins the URIs with "|" and cuts the trailing separator, so [a, b] gives "a|b|"
                // and then "a|b"; the non-empty check keeps the substring end from going negative.
                // With a missing or empty extra nothing here runs and sendingFiles stays false.
                if (filesUris != null && !filesUris.isEmpty()) {
                    uris.addAll(filesUris);
                    StringBuilder builder = new StringBuilder();
                    for (Uri uri : filesUris) {
                        builder.append(uri.toString());
                        builder.append("|");
                    }
                    String out = builder.toString();
                    messageText.setText(out.substring(0, out.length() - 1));
                    sendingFiles = true;
                    titleView.setText(R.string.file);
                    allDevicesSwitch.setVisibility(View.GONE);
                    messageText.setEnabled(false);
                    showAdvice();
                }
            }
        }

        // Loader id 0: onCreateLoader builds a DeviceListLoader, and onLoadFinished fills the
        // device spinner.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public Loader<List<Device>> onCreateLoader(int i, Bundle bundle) {
        return new DeviceListLoader(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Networks 2 and 6 hide the switch and re-enable the device spinner. Network 3 shows the
        // switch and enables the spinner only while the switch is off. The TTL controls follow the
        // same split, but only for text sends.
        if (adapterView.getId() == R.id.network) {
            if (((LabeledValue) networkSpinner.getSelectedItem()).getValue() == 2 ||
                    ((LabeledValue) networkSpinner.getSelectedItem()).getValue() == 6) {
                allDevicesSwitch.setVisibility(View.GONE);
                deviceSpinner.setEnabled(true);
                if (!sendingFiles) {
                    ttlInput.setVisibility(View.GONE);
                    ttlLabel.setVisibility(View.GONE);
                    helpButton.setVisibility(View.GONE);
                }
            } else {
                allDevicesSwitch.setVisibility(View.VISIBLE);
                deviceSpinner.setEnabled(!allDevicesSwitch.isChecked());
                if (!sendingFiles) {
                    ttlInput.setVisibility(View.VISIBLE);
                    ttlLabel.setVisibility(View.VISIBLE);
                    helpButton.setVisibility(View.VISIBLE);
                }
            }
        } else if (adapterView.getId() == R.id.spinnerDevices) {
            // Keeps target in step with the selection, so it is saved on recreation and reselected
            // after a reload.
            Device device = deviceAdapter.getItem(i);
            if (device != null) {
                target = device.getName();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onLoaderReset(Loader<List<Device>> loader) {
        // Empties the spinner, then turns auto-notify off again, as in onLoadFinished.
        deviceAdapter.clear();
        deviceAdapter.notifyDataSetChanged();
        deviceAdapter.setNotifyOnChange(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as after a cancelled request, counts as denied; any
                // single denial also stops the setup.
                boolean granted = grantResults.length > 0;
                for (int res : grantResults) {
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // Repeats the file setup from onCreate for the launching action, joining
                    // multiple URIs with "|" in the same way.
                    if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                        ArrayList<Uri> filesUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        StringBuilder builder = new StringBuilder();
                        if (filesUris != null && !filesUris.isEmpty()) {
                            uris.addAll(filesUris);
                            for (Uri uri : filesUris) {
                                builder.append(uri.toString());
                                builder.append("|");
                            }
                            String out = builder.toString();
                            messageText.setText(out.substring(0, out.length() - 1));
                        }
                    } else {
                        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                        if (uri != null) {
                            uris.add(uri);
                            messageText.setText(uri.toString());
                        }
                    }

                    sendingFiles = true;
                    titleView.setText(R.string.file);
                    allDevicesSwitch.setVisibility(View.GONE);
                    messageText.setEnabled(false);
                    showAdvice();
                }
            }
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when savedInstanceState is not null.
        outState.putString("target", target);
    }
}
