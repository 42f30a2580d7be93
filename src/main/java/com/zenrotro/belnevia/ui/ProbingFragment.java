/*
 * Runs a timed probing session while a cancelable progress dialog is shown. On creation it starts
 * WifiService unless it was already running. A count-down timer then sends a probe on a background
 * thread at each tick. When the timer ends or the user cancels, the dialog closes and the host
 * activity, which must implement ProbingCallback, is told. The instance is retained across
 * configuration changes, so a finish that happens while detached is delivered on the next attach.
 */
package com.zenrotro.belnevia.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.dialog.ProbeProgressDialog;
import com.zenrotro.belnevia.wifi.ProbeSender;
import com.zenrotro.belnevia.wifi.WifiService;

import java.io.IOException;

public class ProbingFragment extends Fragment implements DialogInterface.OnCancelListener
{
    public static final String TAG = ProbingFragment.class.getSimpleName();

    /**
     * Set when the timer finishes with no activity attached, so that onAttach can report the
     * finish later.
     */
    private boolean pendingDismiss = false;
    private ProbeProgressDialog progressDialog;
    /**
     * True when the service was already running at creation, in which case this fragment neither
     * starts nor stops it.
     */
    private boolean serviceWasRunning;

    /**
     * 31 seconds in total with a 10 second interval sends a probe about every 10 seconds over the
     * roughly 30 seconds named in the dialog text.
     */
    private CountDownTimer probeTimer = new CountDownTimer(31*1000, 10*1000)
    {
        @Override
        public void onFinish()
        {
            if ((progressDialog != null) && (progressDialog.isShowing()))
                progressDialog.dismiss();
            if (getActivity() != null)
                ((ProbingCallback) getActivity()).onProbingFinished(ProbingFragment.this);
            else
                pendingDismiss = true;
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Timer callbacks run on the main thread, so the send runs on its own thread; an
            // IOException just skips that probe.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ProbeSender.sendProbe();
                    }
                    catch (IOException e)
                    {
                        // do nothing...
                    }
                }
            }.start();
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (pendingDismiss)
            ((ProbingCallback) getActivity()).onProbingFinished(ProbingFragment.this);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling the timer and then calling onFinish directly makes a user cancel take the
        // same path as a normal timeout.
        probeTimer.cancel();
        probeTimer.onFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        serviceWasRunning = WifiService.isRunning();
        if (!serviceWasRunning)
            getActivity().startService(WifiService.createStartIntent(getActivity()));
        probeTimer.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.dismiss();
        if (!serviceWasRunning)
            getActivity().stopService(new Intent(getActivity(), WifiService.class));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        progressDialog = ProbeProgressDialog.createAndShow(getActivity(), getString(R.string.probing_mode), getString(R.string.probing_mode_text, 30), true, true, this);
        progressDialog.show();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.dismiss();
        progressDialog = null;
    }
}
