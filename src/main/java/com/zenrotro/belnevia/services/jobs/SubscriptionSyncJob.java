/*
 * The purchase info and signature come from the SIG and INFO job extras, while the account comes
 * from saved preferences. sub_result holds the verdict and sub_sync marks that a sync has
 * completed; both are written in one apply before the broadcast. An IOException returns true so
 * the scheduler retries with backoff. Without a saved account the job ends with no request and no
 * retry.
 */
package com.zenrotro.belnevia.services.jobs;

import android.accounts.Account;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
 * Sends the purchase info and signature to the BelneVia API with the saved account. It stores the
 * verdict and announces it through a local broadcast.
 */
public class SubscriptionSyncJob extends JobTask {

    private static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    private String signature;
    private String info;

    /**
     * Null extras throw IllegalArgumentException; missing keys leave the fields null.
     */
    public SubscriptionSyncJob(JobService service, JobParameters params) {
        super(service, params);
        if (params.getExtras() == null) {
            throw new IllegalArgumentException();
        }
        signature =
                params.getExtras().getString("com.zenrotro.taskernow.extra.SIG");
        info =
                params.getExtras().getString("com.zenrotro.taskernow.extra.INFO");
    }

    @Override
    public boolean runJob() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        ExponentialBackOff backOff =
                new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(
                        (int) TimeUnit.MINUTES.toMillis(1)).build();
        // Unlike the register and unregister jobs, the account here is read from preferences, not
        // from the extras.
        String name = pref.getString("account_name", null);
        String type = pref.getString("account_type", null);
        if (name != null && type != null) {
            GoogleAccountCredential credential =
                    GoogleAccountCredential
                            .usingAudience(getContext(), ApiConstants.AUDIENCE)
                            .setBackOff(backOff)
                            .setSelectedAccount(new Account(name, type));
            BelneViaApi api = new BelneViaApi.Builder(HTTP_TRANSPORT,
                    JSON_FACTORY, credential)
                    .setApplicationName(getContext().getString(R.string.app_name))
                    .build();
            try {
                SharedPreferences.Editor edit = pref.edit();
                // Boolean.TRUE.equals treats a null result the same as false, so both store
                // sub_result as false.
                if (Boolean.TRUE.equals(api.purchase(this.info,
                        this.signature).execute().getResult())) {
                    edit.putBoolean("sub_result", true);
                } else {
                    edit.putBoolean("sub_result", false);
                }
                // apply updates the in-memory preferences at once, so receivers of the broadcast
                // below already read the new values.
                edit.putBoolean("sub_sync", true).apply();


                // A local broadcast, delivered only within this app's process.
                LocalBroadcastManager.getInstance(getContext()).
                        sendBroadcast(new Intent("com.zenrotro.belnevia" +
                                ".action" +
                                ".PURCHASE_REFRESH"));
                return false;
            } catch (IOException e) {
                return true;
            }
        }
        // Reached only when no account is saved; preferences are left untouched and the job is not
        // retried.
        return false;
    }
}
