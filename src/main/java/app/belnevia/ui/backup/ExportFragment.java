/*
 * Writes every device in the app's database to a user-chosen document as a backup, on a background
 * task while a cancelable progress dialog is shown. The fragment is retained, starts the task once
 * in onCreate, creates a dialog in each onStart and dismisses it in onStop; cancelling the dialog
 * cancels the task. The file holds a version header, one serialized device per line and a trailer
 * with the CRC32 of those lines. When the task ends it shows a toast and removes the fragment.
 */
package app.belnevia.ui.backup;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;
import com.zenrotro.belnevia.ui.dialog.ProbeProgressDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ExportFragment extends Fragment implements DialogInterface.OnCancelListener {
    public static final String TAG = ExportFragment.class.getSimpleName();
    private AlertDialog progressDialog;
    /**
     * Created once in onCreate; because the instance is retained, the same task outlives activity
     * recreation.
     */
    private ExportTask exportTask;

    /**
     * success stays false until every line is written; message holds an exception's text and is
     * otherwise null, which is then formatted into the failure toast.
     */
    private static class ExportResult {
        boolean success;
        String message;
    }

    /**
     * Holds the application context passed from onCreate, so the background work keeps no activity
     * reference of its own.
     */
    private class ExportTask extends AsyncTask<Void, Object, ExportResult> {
        private Context context;
        private Uri uri;

        public ExportTask(Context context, Uri uri) {
            super();
            this.context = context;
            this.uri = uri;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void deleteDocumentIfSupported() {
            Cursor cur = context.getContentResolver().query(uri, null, null,
                    null, null);
            if (cur == null) {
                return;
            }
            try {
                if (!cur.moveToFirst()) {
                    return;
                }
                // If the flags column is absent, getColumnIndex gives -1, getInt then throws, and
                // the catch below skips deletion.
                int flags = cur.getInt(cur
                        .getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS));
                // Gracefully return if delete operation is not supported.
                if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
                    DocumentsContract.deleteDocument(context
                            .getContentResolver(), uri);
                }
            } catch (Exception e) {
            } finally {
                // Closes the cursor on every path, the early return for an empty cursor included.
                cur.close();
            }
        }

        @Override
        protected ExportResult doInBackground(Void... params) {
            ExportResult res = new ExportResult();
            // Starts as a failure, so each early return below reports failure without further
            // changes.
            res.success = false;
            BelneVia belnevia = BelneVia.fromContext(context);
            DeviceDatabase db = belnevia.getDatabase();
            SQLiteDatabase database;
            try {
                // Opening the database can throw; failure is then reported with a null message.
                database = db.getReadableDatabase();
            } catch (Exception e) {
                return res;
            }
            // Checked before reading so a cancelled task closes the database it has just opened.
            if (isCancelled()) {
                db.close();
                return res;
            }
            List<Device> list;
            try {
                list = db.getAllDevices(database);
            } finally {
                // Closes the database whether or not reading the devices succeeded.
                db.close();
            }
            // An empty database is reported as failure before the document is opened, so nothing
            // is written to it.
            if (list.size() == 0) {
                return res;
            }

            PrintWriter writer = null;
            ParcelFileDescriptor pfd = null;
            try {
                pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                if (pfd == null) {
                    return res;
                }
                writer = new PrintWriter(new FileOutputStream(pfd
                        .getFileDescriptor()));

                // The CRC32 covers the UTF-8 bytes of each device line without line separators,
                // the same way the import recomputes it; lines "A" and "B" give the checksum of
                // the bytes "AB".
                Checksum cs = new CRC32();
                // Header line with the backup format version
                writer.println("#75");
                for (Device dev : list) {
                    // Cancelling mid-loop returns failure with a partial file; onCancelled then
                    // tries to delete it.
                    if (isCancelled()) {
                        return res;
                    }
                    String entry = dev.serialize();
                    byte[] byteArray = entry.getBytes("UTF-8");
                    cs.update(byteArray, 0, byteArray.length);
                    writer.println(entry);
                }
                // The trailer is "#" plus the checksum in decimal. The import treats the first "#"
                // line after the header as this trailer, so no serialized device may start with
                // "#".
                writer.println("#" + String.valueOf(cs.getValue()));
                // PrintWriter keeps write errors to itself; checkError flushes and reports them.
                if (writer.checkError()) {
                    return res;
                }
            } catch (Exception e) {
                res.message = e.getMessage();
                return res;
            } finally {
                // The writer and the descriptor are each closed on every path, and errors from
                // closing are ignored.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ignored) {
                    }
                }
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            res.success = true;
            return res;
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            // Runs on the UI thread only when the task was not cancelled.
            if (!result.success) {
                // The activity is null once the fragment is detached; the toast is then skipped,
                // but the dialog and fragment are still cleaned up.
                if (getActivity() != null) {
                    Toast.makeText(
                            getActivity(),
                            context.getString(R.string.export_failed,
                                    result.message), Toast.LENGTH_LONG).show();
                }
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(),
                            context.getString(R.string.export_executed),
                            Toast.LENGTH_LONG).show();
                }
            }
            dismissDialog();
        }

        @Override
        protected void onCancelled(ExportResult result) {
            // If cancellation came after all lines were written, success is true, so the file is
            // kept and no toast appears.
            if (!result.success) {
                deleteDocumentIfSupported();
                if (getActivity() != null) {
                    Toast.makeText(
                            getActivity(),
                            context.getString(R.string.export_failed,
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
        progressDialog.setTitle(R.string.export_data);
        progressDialog.setMessage(getString(R.string.wait_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this);
        return progressDialog;
    }

    /**
     * Builds the lowercased app name, an underscore, digits for year, month, day, hour and minute,
     * and the literal ".bck"; toLowerCase uses the default locale.
     */
    public static String buildFileName(Context context) {
        String date = new SimpleDateFormat("yyyyMMddHHmm'.bck'",
                Locale.getDefault()).format(new Date());
        return context.getString(R.string.app_name).toLowerCase() + "_" + date;
    }

    /**
     * The URI travels in the arguments bundle so onCreate can read it back.
     */
    public static ExportFragment newInstance(Uri uri) {
        ExportFragment fragment = new ExportFragment();

        // Supply the uri as an argument.
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Dismisses the dialog if it is showing, then removes the fragment.
     */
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
        exportTask.cancel(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps onCreate from running again on rotation, so the export
        // starts only once.
        setRetainInstance(true);

        Bundle args = getArguments();

        exportTask = new ExportTask(getActivity().getApplicationContext(),
                args.getParcelable("uri"));
        exportTask.execute();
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
