/*
 * Reads a backup file from a URI on a background task, checks its header version and CRC32
 * trailer, then replaces every device in the database with the parsed ones. The whole file is
 * parsed and validated before the database is opened, so a malformed or cancelled file leaves the
 * database unchanged. Lifecycle matches the export: a retained fragment starts the task once,
 * shows a cancelable progress dialog between onStart and onStop, and removes itself after a toast
 * reports the result.
 */
package app.belnevia.ui.backup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;
import com.zenrotro.belnevia.ui.dialog.ProbeProgressDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ImportFragment extends Fragment implements DialogInterface.OnCancelListener {
    public static final String TAG = ImportFragment.class.getSimpleName();
    private AlertDialog progressDialog;
    private ImportTask importTask;

    /**
     * message holds a string resource or an exception's text.
     */
    private static class ImportResult {
        boolean success;
        String message;
    }

    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<Void, Object, ImportResult> {
        private Context context;
        private Uri uri;

        public ImportTask(Context context, Uri uri) {
            super();
            this.context = context;
            this.uri = uri;
        }

        @Override
        protected ImportResult doInBackground(Void... params) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ImportResult res = new ImportResult();
            res.success = false;
            res.message = null;

            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                if (in == null) {
                    res.message = getString(R.string.impossible_to_read_file);
                    return res;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in));
                // The first line must be the version header; an empty file or an empty first line
                // is rejected.
                String line = reader.readLine();
                if (line == null || line.length() == 0) {
                    res.message = getString(R.string.malformed_file);
                    return res;
                }
                // substring(1) drops the first character without checking it: "#75" gives 75,
                // while "#" or "#x" makes parseInt throw, which the outer catch reports.
                int version = Integer.parseInt(line.substring(1));
                // Files written by a newer backup format are rejected
                if (version > 75) {
                    res.message = getString(R.string.malformed_file);
                    return res;
                }
                // Recomputed exactly as the export built it: the UTF-8 bytes of each device line,
                // without separators.
                Checksum cs = new CRC32();
                ArrayList<Device> devices = new ArrayList<Device>();
                while ((line = reader.readLine()) != null) {
                    // Checked for each line, so a long file can be abandoned partway before the
                    // database is touched.
                    if (isCancelled()) {
                        res.message = getString(R.string.aborted);
                        return res;
                    }
                    // The first line starting with "#" is taken as the trailer, and any lines
                    // after it are never read.
                    if (!line.startsWith("#")) {
                        byte[] lineArray = line.getBytes("UTF-8");
                        cs.update(lineArray, 0, lineArray.length);

                        Device dev = new Device();
                        // load receives the header version together with the line.
                        dev.load(line, version);
                        devices.add(dev);
                    } else {
                        // For example a trailer "#123" requires the running checksum to equal 123;
                        // a mismatch or an unparsable number marks the file malformed.
                        if (cs.getValue() != Long.parseLong(line.substring(1))) {
                            res.message = getString(R.string.malformed_file);
                            return res;
                        }
                        // Leaves line non-null, which the check below uses to tell a trailer from
                        // end of file.
                        break;
                    }
                }
                // A file that ends before its checksum trailer is malformed.
                if (line == null) {
                    res.message = getString(R.string.malformed_file);
                    return res;
                }

                // Reached only with a fully parsed and checksum-verified list.
                BelneVia belnevia = BelneVia.fromContext(context);
                DeviceDatabase db = belnevia.getDatabase();
                SQLiteDatabase database;
                try {
                    database = db.getWritableDatabase();
                } catch (Exception e) {
                    res.message = e.getMessage();
                    return res;
                }
                // A cancel after opening still closes the database and leaves it unchanged.
                if (isCancelled()) {
                    db.close();
                    res.message = getString(R.string.aborted);
                    return res;
                }
                try {
                    List<Device> list = db.getAllDevices(database);
                    // All existing devices are removed first, so the file's devices replace the
                    // stored ones rather than merging with them.
                    db.deleteDevices(database, list);
                    for (Device d : devices) {
                        // An entry with a negative position takes the position after the
                        // database's current maximum at the moment it is inserted.
                        if (d.getPosition() < 0) {
                            // With a current maximum of 4, two entries at -1 become 5 and then 6,
                            // since the maximum is queried again for each insert.
                            d.setPosition(db.getMaxPosition(database) + 1);
                        }
                        db.insertDevice(database, d);
                    }
                } finally {
                    // Closes the database even if an insert throws.
                    db.close();
                }
            } catch (Exception e) {
                // Catches parse errors, stream errors and database errors alike and reports their
                // message.
                res.message = e.getMessage();
                return res;
            } finally {
                // The input stream is closed on every path.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            res.success = true;
            return res;
        }

        @Override
        protected void onPostExecute(ImportResult result) {
            // Runs on the UI thread only when the task was not cancelled; with a null activity the
            // toast is skipped but cleanup still happens.
            if (!result.success) {
                if (getActivity() != null) {
                    Toast.makeText(
                            getActivity(),
                            context.getString(R.string.import_failed,
                                    result.message), Toast.LENGTH_LONG).show();
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            context.getString(R.string.import_executed),
                            Toast.LENGTH_LONG).show();
                }
            }
            dismissDialog();
        }

        @Override
        protected void onCancelled(ImportResult result) {
            // Only reports failure; the import never writes to the file, so there is nothing to
            // delete.
            if (!result.success) {
                if (getActivity() != null) {
                    Toast.makeText(
                            getActivity(),
                            context.getString(R.string.import_failed,
                                    result.message), Toast.LENGTH_LONG).show();
                }
            }
            dismissDialog();
        }
    }

    /**
     * Cancelable, with this fragment as listener, so backing out of the dialog reaches onCancel.
     */
    private AlertDialog createProgressDialog(Context context) {
        ProbeProgressDialog progressDialog = new ProbeProgressDialog(context);
        progressDialog.setTitle(R.string.import_data);
        progressDialog.setMessage(getString(R.string.wait_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        return progressDialog;
    }

    /**
     * The URI travels in the arguments bundle so onCreate can read it back.
     */
    public static ImportFragment newInstance(Uri uri) {
        ImportFragment fragment = new ImportFragment();

        // Supply the uri as an argument.
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);

        return fragment;
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancel(false) does not interrupt the thread; the task stops at its next isCancelled
        // check.
        importTask.cancel(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps onCreate from running again on rotation, so the import
        // starts only once.
        setRetainInstance(true);

        Bundle args = getArguments();

        // The application context keeps the task from holding an activity that may be recreated.
        importTask = new ImportTask(getActivity().getApplicationContext(),
                args.getParcelable("uri"));
        importTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh dialog is tied to the current activity each time the fragment starts.
        progressDialog = createProgressDialog(getActivity());
        progressDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Cleared so dismissDialog has nothing to dismiss while the fragment is stopped.
        progressDialog = null;
    }
}
