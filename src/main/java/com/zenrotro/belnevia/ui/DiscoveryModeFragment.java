/*
 * Runs a 30-second discovery session: onCreate switches Wi-Fi on if it is off, starts a
 * DiscoveryListener and schedules a timeout, and onDestroy undoes all three. The progress dialog
 * is rebuilt on each onStart and dismissed on each onStop, while the retained fragment keeps the
 * session across activity recreation. When the timeout fires or the user cancels, the host
 * activity, which must implement ProbingCallback, is told through onProbingFinished. If the
 * fragment is detached when the timeout fires, the report waits for the next onAttach.
 */
package com.zenrotro.belnevia.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.dialog.ProbeProgressDialog;
import com.zenrotro.belnevia.wifi.DiscoveryListener;

public class DiscoveryModeFragment extends Fragment implements DialogInterface.OnCancelListener {

    public static final String TAG = DiscoveryModeFragment.class.getSimpleName();

    private DiscoveryListener discoverer;
    private WifiManager wifiManager;
    /**
     * Recorded before Wi-Fi is switched on, so onDestroy turns it off only when this fragment was
     * the one that turned it on.
     */
    private boolean wifiWasEnabled;
    private Handler handler;
    private DiscoveryTimeoutTask timeoutTask;
    private ProbeProgressDialog dialog;
    /**
     * Set when the timeout fires while detached; onAttach then reports the finish to the new host.
     */
    private boolean pendingDismiss = false;

    private class DiscoveryTimeoutTask implements Runnable {
        @Override
        public void run() {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            if (getActivity() != null) {
                ((ProbingCallback)getActivity()).onProbingFinished(DiscoveryModeFragment.this);
            } else {
                // Report once the fragment is attached again
                DiscoveryModeFragment.this.pendingDismiss = true;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (this.pendingDismiss) {
            ((ProbingCallback) activity).onProbingFinished(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        ((ProbingCallback) getActivity()).onProbingFinished(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        this.discoverer = new DiscoveryListener(getActivity());

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // With no WifiManager this is false, and both the enable call here and the disable call in
        // onDestroy are skipped.
        this.wifiWasEnabled = wifiManager != null && wifiManager.isWifiEnabled();
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        this.discoverer.start();

        handler = new Handler();
        // 30000 ms matches the 30 seconds passed into the dialog text in onStart; the task is kept
        // in a field so onDestroy can cancel it.
        handler.postDelayed(timeoutTask = new DiscoveryTimeoutTask(), 30000L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelled first so the timeout cannot report for a fragment that is being destroyed.
        handler.removeCallbacks(timeoutTask);

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        this.discoverer.shutdown();

        if (!this.wifiWasEnabled && wifiManager != null) {
            wifiManager.setWifiEnabled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        String title, msg;

        title = getString(R.string.discovery_mode);
        msg = getString(R.string.discovery_mode_text, 30);

        dialog = ProbeProgressDialog.createAndShow(getActivity(), title, msg, true, true, this);
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = null;
    }
}
