/*
 * Shows a non-cancelable list dialog of devices loaded from the device database and reports the
 * chosen device's name to the host activity through DeviceSelectionListener. onCreate builds an
 * empty adapter and starts LoadDevicesTask, which reads the devices off the UI thread and fills
 * the adapter when it finishes, so the dialog can appear before its rows arrive. Each onStart
 * builds a fresh dialog for the current activity and each onStop dismisses it, while the retained
 * fragment keeps the adapter and the exclude flag across activity recreation. Tapping a row or OK
 * calls the listener and then removes the fragment; Cancel only removes it.
 */
package com.zenrotro.belnevia.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

import java.util.ArrayList;
import java.util.List;

public class DevicePickerFragment extends Fragment implements DialogInterface.OnClickListener {
    public static final String TAG = DevicePickerFragment.class.getSimpleName();

    /**
     * Created once in onCreate and shared by every dialog this fragment builds; only
     * LoadDevicesTask.onPostExecute adds rows to it.
     */
    private ArrayAdapter<Device> deviceAdapter;
    /**
     * Read from the "exclude" argument; when true, LoadDevicesTask keeps only devices whose API
     * key is empty.
     */
    private boolean excludeAssigned;
    private AlertDialog dialog;

    /**
     * The host activity must implement this; each click handler fetches it by casting
     * getActivity() at click time.
     */
    public interface DeviceSelectionListener {
        void onDeviceSelected(String name);
    }

    /**
     * Builds the dialog without showing it; its rows come from deviceAdapter and row taps go to
     * this fragment's onClick.
     */
    private AlertDialog createDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.other_devices);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Removing the fragment is what ends the picker; dismissing the dialog alone would
                // let the next onStart show a new one.
                getFragmentManager().beginTransaction().remove(DevicePickerFragment.this).commit();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DeviceSelectionListener listener;
                try {
                    listener = (DeviceSelectionListener) getActivity();
                } catch (ClassCastException e) {
                    // A host that does not implement the listener gets no callback, and the dialog
                    // stays open.
                    return;
                }

                // OK reports an empty name rather than a device taken from the list.
                listener.onDeviceSelected("");

                dialogInterface.dismiss();
                getFragmentManager().beginTransaction().remove(DevicePickerFragment.this).commit();
            }
        });

        // Back and outside taps cannot close it, so the fragment leaves only through the three
        // click handlers.
        builder.setCancelable(false);
        builder.setAdapter(this.deviceAdapter, this);

        return builder.create();
    }

    /**
     * The flag goes through the arguments Bundle so it is still there when the framework recreates
     * the fragment.
     */
    public static DevicePickerFragment newInstance(boolean exclude) {
        DevicePickerFragment fragment = new DevicePickerFragment();

        Bundle args = new Bundle();
        args.putBoolean("exclude", exclude);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        DeviceSelectionListener listener;
        try {
            listener = (DeviceSelectionListener) getActivity();
        } catch (ClassCastException e) {
            return;
        }

        Device d = deviceAdapter.getItem(i);
        if (d != null) {
            listener.onDeviceSelected(d.getName());
        } else {
            listener.onDeviceSelected(null);
        }

        dialogInterface.dismiss();
        getFragmentManager().beginTransaction().remove(DevicePickerFragment.this).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so the loading task and the filled adapter outlive configuration changes
        // instead of loading again.
        setRetainInstance(true);

        // The application context is used for the adapter and the task so neither holds an
        // activity that may be replaced while the fragment is retained.
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.MyCustomDialog);

        this.excludeAssigned = getArguments().getBoolean("exclude");
        this.deviceAdapter = new ArrayAdapter<>(context, R.layout.simple_list_item);

        LoadDevicesTask task = new LoadDevicesTask(getActivity().getApplicationContext());
        task.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new dialog on every start, because a dialog is bound to the activity that created it.
        this.dialog = createDialog(getActivity());
        this.dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // Dropped so the retained fragment does not keep a dialog belonging to the stopped
        // activity.
        dialog = null;
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDevicesTask extends AsyncTask<Void, Object, List<Device>> {
        private Context context;

        public LoadDevicesTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Device> doInBackground(Void... params) {
            DeviceDatabase db = BelneVia.fromContext(context).getDatabase();
            SQLiteDatabase dbr;

            try {
                dbr = db.getReadableDatabase();
            } catch (Exception e) {
                return null;
            }

            List<Device> devices = null;
            List<Device> filteredDevices = new ArrayList<>();

            try {
                //Get list of devices from the database
                devices = db.getAllDevices(dbr);
            } catch (Exception e) {
            } finally {
                db.close();
            }

            // When excluding, keep only devices without an API key
            if (devices != null && DevicePickerFragment.this.excludeAssigned) {
                for (Device d : devices) {
                    if (d.getApiKey().isEmpty()) {
                        filteredDevices.add(d);
                    }
                }
            } else {
                // Without the filter, or after a failed query, the unfiltered result is returned
                // as is, which can be null.
                filteredDevices = devices;
            }

            return filteredDevices;
        }

        @Override
        protected void onPostExecute(List<Device> devices) {
            // Runs on the UI thread, so the adapter is changed only there.
            // A failed query leaves the list empty.
            if (devices != null) {
                DevicePickerFragment.this.deviceAdapter.addAll(devices);
            }
            DevicePickerFragment.this.deviceAdapter.notifyDataSetChanged();
        }
    }
}
