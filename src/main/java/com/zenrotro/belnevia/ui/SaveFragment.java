/*
 * Collects and checks the settings of one device in a retained fragment, then writes them to the
 * device database on a background task. save checks the name, IP, MAC, password, port and
 * Bluetooth fields in turn and stops with a toast at the first failure. It then copies the values
 * into the one Device the fragment holds and starts a SaveTask that inserts or updates it. The
 * saving flag blocks a second task until notifyResult clears it, and notifyResult gives the
 * outcome to the attached Listener or holds it in pendingResult until onAttach delivers it.
 * onClick and onActivityResult open the Bluetooth picker, turning Bluetooth on first when needed.
 */
package com.zenrotro.belnevia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;
import com.zenrotro.belnevia.core.DeviceDatabase.SaveResult;
import com.zenrotro.belnevia.ui.dialog.BluetoothDevicePickerFragment;

import java.util.Locale;

public class SaveFragment extends Fragment implements View.OnClickListener,
                                BluetoothDevicePickerFragment.OnDeviceSelectedListener {

    /**
     * Holds an outcome that arrived while no listener was attached; device is null unless the save
     * succeeded.
     */
    private class PendingResult {
        SaveResult result;
        Device device;
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveTask extends AsyncTask<Void, Void, SaveResult> {
        private DeviceDatabase database;
        private Device device;
        /**
         * False means update; markAsInsert must be called before execute to make it an insert.
         */
        private boolean insert;

        public SaveTask(BelneVia context, Device device) {
            // The database helper is taken from the application object when the task is built on
            // the main thread.
            database = context.getDatabase();
            this.device = device;
            this.insert = false;
        }

        @Override protected SaveResult doInBackground(Void... params) {
            // Any exception during the read or write ends as GENERIC_ERROR, and the finally block
            // closes the database on every path.
            SQLiteDatabase db = database.getWritableDatabase();
            try {
                if (insert) {
                    // The device gets the position after the current maximum before it is inserted.
                    device.setPosition(database.getMaxPosition(db) + 1);
                    return database.insertDevice(db, device);
                } else {
                    // The edited device keeps its stored position.
                    device.setPosition(database.getDevice(db, device.getName()).getPosition());
                    return database.updateDevice(db, device);
                }
            } catch (Exception e) {
                return SaveResult.GENERIC_ERROR;
            } finally {
                database.close();
            }
        }

        @Override protected void onPostExecute(SaveResult result) {
            // The listener gets the device only on SUCCESS; every other result is reported with
            // null.
            if (result == SaveResult.SUCCESS)
                notifyResult(result, device);
            else
                notifyResult(result, null);
        }

        public void markAsInsert() {
            this.insert = true;
        }
    }

    public interface Listener {
        void onResult(SaveResult result, Device device);
    }
    private Listener listener;
    private PendingResult pendingResult;
    private EditText nameEdit;
    private EditText ipEdit;
    private EditText macEdit;
    private EditText portEdit;
    private EditText remoteNameEdit;
    private EditText passwordEdit;
    private EditText apiKeyEdit;
    private EditText bluetoothEdit;

    private boolean saving;

    /**
     * Created once in onCreate and reused by every save; it survives activity recreation with the
     * retained fragment.
     */
    private Device device;

    private void notifyResult(SaveResult result, Device device) {
        // Clearing saving lets a later save start a new task; with no listener, only the latest
        // outcome is kept.
        saving = false;
        if (listener != null) {
            listener.onResult(result, device);
        } else {
            pendingResult = new PendingResult();
            pendingResult.result = result;
            pendingResult.device = device;
        }
    }

    public static boolean isValidIp(String ip) {
        try {
            if ( ip == null || ip.isEmpty() )
                return false;

            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 )
                return false;

            for ( String s : parts ) {
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) )
                    return false;
            }
            // "10.0.0.1." still splits into four parts because String.split drops trailing empty
            // strings, so this check catches it.
            return !ip.endsWith(".");
        } catch ( NumberFormatException nfe ) {
            return false;
        }
    }

    @Override public void onDeviceSelected(String deviceName, String mac) {
        bluetoothEdit.setText(mac);
    }

    public void save(boolean insert) {
        // A name must be non-empty, must not start with "#" and must not equal "web" in any case.
        if (nameEdit.getText().toString().isEmpty() || nameEdit.getText().toString().startsWith("#")
                || nameEdit.getText().toString().equalsIgnoreCase("web")) {
            Toast.makeText(getActivity(), R.string.invalid_name,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String ip = ipEdit.getText().toString();
        // An empty IP becomes the broadcast address, which passes the check below.
        if (ip.isEmpty())
            ip = "255.255.255.255";

        if (!isValidIp(ip)) {
            Toast.makeText(getActivity(), R.string.invalid_ip_address,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String mac = macEdit.getText().toString();
        // An empty MAC becomes a fixed text that skips the format check; anything else must be six
        // two-digit hex groups joined by colons, such as "AA:bb:01:23:45:67".
        if (mac.isEmpty())
            mac = "zz:zz:zz:zz:zz:zz";

        if (!mac.equals("zz:zz:zz:zz:zz:zz") && !mac.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
            Toast.makeText(getActivity(), R.string.invalid_mac_address,
                    Toast.LENGTH_SHORT).show();
            return;
        }


        String pass = passwordEdit.getText().toString();
        // The password follows the same rule as the MAC field, including the fixed text for an
        // empty entry.
        if (pass.isEmpty())
            pass = "zz:zz:zz:zz:zz:zz";

        if (!pass.equals("zz:zz:zz:zz:zz:zz") && !pass.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
            Toast.makeText(getActivity(), R.string.invalid_mac_address,
                    Toast.LENGTH_SHORT).show();
            return;
        }


        String portText = portEdit.getText().toString();
        // An empty port field keeps 9; entered text must parse to an integer from 0 to 65535
        // inclusive, otherwise a toast is shown.
        Integer port = 9;
        if (!portText.isEmpty()) {
            try {
                port = Integer.parseInt(portText);

                if ((port < 0) || (port > 65535)) {
                    Toast.makeText(getActivity(), R.string.invalid_port_number,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), R.string.invalid_port_number,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String bluetoothAddress = bluetoothEdit.getText().toString();
        // The Bluetooth address follows the same rule as the MAC field.
        if (bluetoothAddress.isEmpty())
            bluetoothAddress = "zz:zz:zz:zz:zz:zz";

        if (!bluetoothAddress.equals("zz:zz:zz:zz:zz:zz") && !bluetoothAddress.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
            Toast.makeText(getActivity(), R.string.invalid_mac_address,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // While a task is running, further save calls pass validation but are silently ignored.
        if (!saving) {
            saving = true;

            device.setName(nameEdit.getText().toString());
            device.setIp(ip);
            device.setMac(mac);
            device.setWolPassword(pass);
            device.setWolPort(port);
            device.setBtAddress(bluetoothAddress);
            device.setApiKey(apiKeyEdit.getText().toString());

            // An empty remote name falls back to the device name.
            if (remoteNameEdit.getText().toString().isEmpty())
                device.setRemoteName(device.getName());
            else
                device.setRemoteName(remoteNameEdit.getText().toString());

            // The application context is passed, so the task does not hold the activity.
            SaveTask task = new SaveTask(BelneVia.fromContext(getActivity().getApplicationContext() ),
                    device);
            if (insert)
                task.markAsInsert();
            task.execute();
        }

    }

    public void setApiKey(String apiKey) {
        apiKeyEdit.setText(apiKey);
    }

    public void setBluetoothAddress(String address) {
        bluetoothEdit.setText(address);
    }

    public void setIp(String ip) {
        ipEdit.setText(ip);
    }

    public void setMac(String mac) {
        macEdit.setText(mac);
    }

    public void showLockedName(String name) {
        nameEdit.setText(name);
        nameEdit.setEnabled(false);

        //Set focus on remote name
        remoteNameEdit.requestFocus();
    }

    public void setPassword(String pass) {
        passwordEdit.setText(pass);
    }

    public void setPort(int port) {
        // Locale.US keeps the digits ASCII whatever the default locale is.
        portEdit.setText(String.format(Locale.US, "%d", port));
    }

    public void setRemoteName(String name) {
        remoteNameEdit.setText(name);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the enable request sent from onClick; if the user declines,
        // nothing happens.
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            //Bluetooth is now on, open device picker
            DialogFragment dialog = new BluetoothDevicePickerFragment();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), BluetoothDevicePickerFragment.TAG);
        }
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later, the framework's onAttach(Context) calls this method through super, so
        // the version check keeps the listener from being set twice and a pending result from
        // being delivered twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener = (Listener)activity;

            if (pendingResult != null) {
                listener.onResult(pendingResult.result, pendingResult.device);
                pendingResult = null;
            }
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement Listener, or this cast throws ClassCastException.
        listener = (Listener)context;

        if (pendingResult != null) {
            listener.onResult(pendingResult.result, pendingResult.device);
            pendingResult = null;
        }
    }

    @Override public void onClick(View v) {
        //Check if the device supports Bluetooth
        boolean btSupported = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        // Without the Bluetooth feature or a default adapter, the click does nothing.
        if (btSupported) {

            BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
            if (localAdapter == null) {
                return;
            }

            boolean btOn = localAdapter.isEnabled();
            if (btOn) {
                DialogFragment dialog = new BluetoothDevicePickerFragment();
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), BluetoothDevicePickerFragment.TAG);
            } else {
                Intent blueIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(blueIntent, 1);
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps device, saving and pendingResult across activity
        // recreation, so a task that finishes meanwhile reports into the new host.
        setRetainInstance(true);

        this.saving = false;
        this.device = new Device();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are rebuilt on each creation, so the setters above work only after this has
        // run.
        View view = inflater.inflate(R.layout.device_edit_fragment, container, false);

        nameEdit = view.findViewById(R.id.editTextName);
        ipEdit = view.findViewById(R.id.editTextIp);
        macEdit = view.findViewById(R.id.editTextMac);
        passwordEdit = view.findViewById(R.id.editTextPass);
        portEdit = view.findViewById(R.id.editTextPort);
        apiKeyEdit = view.findViewById(R.id.editTextApiKey);
        remoteNameEdit = view.findViewById(R.id.editTextRemoteName);
        bluetoothEdit = view.findViewById(R.id.editTextBluetoothAddress);

        ImageButton deviceButton = view.findViewById(R.id.deviceButton);
        deviceButton.setOnClickListener(this);

        return view;
    }

    @Override public void onDetach() {
        super.onDetach();
        // With the listener cleared, a result that arrives while detached is stored in
        // pendingResult instead.
        listener = null;
    }
}
