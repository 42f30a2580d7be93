/*
 * The counterpart of RegisterDeviceJob: it calls unregisterGroup for a token and clears the
 * not_sync flag that the register job sets. The extras are read in the constructor, and null
 * extras throw IllegalArgumentException. An IOException returns true so the scheduler retries with
 * backoff, and not_sync stays as it was until a call succeeds.
 */
package com.zenrotro.belnevia.services.jobs;

import android.accounts.Account;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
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

/**
 * Removes the token given in the extras from the server group, using the account in the extras.
 */
public class UnregisterDeviceJob extends JobTask {

    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private String token;
    private String accountName;
    private String accountType;

    public UnregisterDeviceJob(JobService service, JobParameters params) {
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
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        // Caps the credential's retrying at about one minute of elapsed time in total.
        ExponentialBackOff backOff =
                new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(
                        (int) TimeUnit.MINUTES.toMillis(1)).build();
        GoogleAccountCredential credential =
                null;
        // Without an account in the extras the job ends without a retry, and not_sync is left as it was.
        if (accountName != null && accountType != null) {
            credential = GoogleAccountCredential
                    .usingAudience(getContext(), ApiConstants.AUDIENCE)
                    .setBackOff(backOff)
                    .setSelectedAccount(new Account(accountName, accountType));
            BelneViaApi api = new BelneViaApi.Builder(HTTP_TRANSPORT,
                    JSON_FACTORY, credential)
                    .setApplicationName(getContext().getString(R.string.app_name))
                    .build();
            try {
                // execute blocks the executor thread until the server answers.
                api.unregisterGroup(this.token).execute();
                // not_sync is removed only after the server call succeeds. RegisterDeviceJob sets
                // it again.
                pref.edit().remove("not_sync")
                        .apply();
                return false;
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }
}
