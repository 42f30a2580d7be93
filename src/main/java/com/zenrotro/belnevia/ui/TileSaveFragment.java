/*
 * Deletes a list of devices from the device database in the background and tells the host
 * activity, through SaveCallback, when it is done. onCreate reads the list from the "tile_list"
 * argument and starts SaveTilesTask at once. The fragment is retained so the task survives
 * activity recreation, while the listener is cleared on detach and set again on attach. A spinner
 * dialog is prepared on each onStart but shown only if the delete is still running after 400 ms,
 * and the finished task removes that pending show.
 */
package com.zenrotro.belnevia.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

import java.util.ArrayList;
import java.util.List;

public class TileSaveFragment extends Fragment {
    public static final String TAG = TileSaveFragment.class.getName();

    /**
     * Null while the fragment is detached; onPostExecute checks it before calling back.
     */
    private SaveCallback listener;
    private ArrayList<Device> devices;
    /**
     * Uses the main looper, so the delayed show and its removal both run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDelayRunnable progressRunnable = new ProgressDelayRunnable();
    private ProgressDialog progressDialog;

    public interface SaveCallback {
        void onSaveFinished();
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.wait_msg));
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Shows whichever dialog the latest onStart made, and does nothing once onStop has cleared it.
     */
    private class ProgressDelayRunnable implements Runnable {
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    private class SaveTilesTask extends AsyncTask<Void, Void, Void> {
        private List<Device> devices;
        private DeviceDatabase database;

        public SaveTilesTask(List<Device> devices, DeviceDatabase database) {
            this.devices = devices;
            this.database = database;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any exception from the delete is swallowed; the database is closed in either case,
            // and onPostExecute still calls back.
            SQLiteDatabase dbw = database.getWritableDatabase();

            try {
                database.deleteDevices(dbw, devices);
            } catch (Exception e) {

            } finally {
                database.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The host may have gone while the delete ran.
            if (listener != null) {
                listener.onSaveFinished();
            }
            // Removing the pending runnable stops the dialog from appearing when the delete
            // finished within 400 ms.
            handler.removeCallbacks(progressRunnable);
        }
    }

    public static TileSaveFragment newInstance(ArrayList<Device> devices) {
        TileSaveFragment fragment = new TileSaveFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("tile_list", devices);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that is not a SaveCallback fails here at attach time, not when the delete
            // finishes.
            this.listener = (SaveCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Below API 23 the framework calls only this overload, so the listener is set here; from API
     * 23 onAttach(Context) has already set it, and the version check skips a second cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try
            {
                listener = (SaveCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        setRetainInstance(true);

        if (getArguments() != null) {
            this.devices = getArguments().getParcelableArrayList("tile_list");
        }

        SaveTilesTask task = new SaveTilesTask(devices, BelneVia.fromContext(getActivity().getApplicationContext()).getDatabase());
        task.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Built for the current activity on each start and dropped in onStop, so the retained
        // fragment never keeps an old activity's dialog.
        progressDialog = createProgressDialog();
        // With the 400 ms delay, a delete that finishes sooner never shows the dialog.
        handler.postDelayed(progressRunnable, 400);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }
}
