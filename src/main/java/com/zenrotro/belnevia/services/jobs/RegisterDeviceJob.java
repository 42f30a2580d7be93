/*
 * Registers a messaging token with the BelneVia API group for the account carried in the job
 * extras, then sets not_sync. The TOKEN, NAME and TYPE extras are read once in the constructor.
 * runJob builds a fresh credential and API client on every run. An IOException returns true, so
 * the scheduler retries with backoff.
 */
package com.zenrotro.belnevia.services.jobs;

import android.accounts.Account;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.preference.PreferenceManager;

import app.belnevia.shared.ApiConstants;
import app.belnevia.api.BelneViaApi;

import com.zenrotro.belnevia.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class RegisterDeviceJob extends JobTask {

    /**
     * Static, so one transport and one JSON factory are shared by every instance of this job.
     */
    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private String token;
    private String accountName;
    private String accountType;

    /**
     * Null extras throw IllegalArgumentException before any request is made; a missing key only
     * leaves its field null.
     */
    public RegisterDeviceJob(JobService service, JobParameters params) {
        super(service, params);
        if (params.getExtras() == null) {
            throw new IllegalArgumentException();
        }
        token =
                params.getExtras().getString("com.zenrotro.taskernow.extra.TOKEN");
        accountName =
                params.getExtras().getString("com.zenrotro.taskernow.extra.NAME");
        accountType =
                params.getExtras().getString("com.zenrotro.taskernow.extra.TYPE");
    }

    @Override
    public boolean runJob() {
        // Caps the credential's retrying at about one minute of elapsed time in total.
        ExponentialBackOff backOff =
                new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(
                        (int) TimeUnit.MINUTES.toMillis(1)).build();
        GoogleAccountCredential credential =
                GoogleAccountCredential
                        .usingAudience(getContext(), ApiConstants.AUDIENCE)
                        .setBackOff(backOff)
                        .setSelectedAccount(new Account(accountName, accountType));
        BelneViaApi api = new BelneViaApi.Builder(HTTP_TRANSPORT,
                JSON_FACTORY, credential)
                .setApplicationName(getContext().getString(R.string.app_name))
                .build();
        try {
            // execute blocks the executor thread until the server answers.
            api.registerGroup(this.token).execute();
            // Sets the not_sync flag that UnregisterDeviceJob clears, and does so only after the
            // server call succeeds.
            PreferenceManager.getDefaultSharedPreferences(getContext()).
                    edit().putBoolean("not_sync", true).apply();
            // false tells the scheduler the job is done and must not be rescheduled.
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
