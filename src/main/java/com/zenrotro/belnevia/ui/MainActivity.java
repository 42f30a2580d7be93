/*
 * Main settings screen. It hosts SettingsFragment and answers its preference clicks by starting
 * Google sign-in, the root grant or a subscription purchase. The screen follows the account stored
 * in the default shared preferences. HelperService is started for registration and unregistration.
 * Outcomes arrive as local broadcasts, which resultReceiver turns into a scheduled job or an error
 * toast before redrawing. Background work goes through BuiltInScheduledService with JobFactory's
 * ids: "1" registers, "3" syncs a purchase and "4" is the periodic cleanup, which is ensured on
 * every create.
 */
package com.zenrotro.belnevia.ui;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.DriveClient;
import com.zenrotro.belnevia.core.NotificationHelper;
import com.zenrotro.belnevia.services.HelperService;
import com.zenrotro.belnevia.services.jobs.BuiltInScheduledService;
import com.zenrotro.belnevia.wifi.WifiNetworkHelper;
import com.zenrotro.flipper.RootManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import billing.BillingStandIn;

/**
 * The app's start: hosts the settings and handles the preferences that SettingsFragment hands to
 * its activity (account, storage grant and subscription).
 */
public class MainActivity extends Activity implements Preference.OnPreferenceClickListener {
    /**
     * Actions of the local broadcasts that resultReceiver listens for; each carries a boolean
     * RESULT extra.
     */
    private static final String ACTION_REG = "com.zenrotro.belnevia.action.ACTION_REG";
    private static final String ACTION_UNREG = "com.zenrotro.belnevia.action.ACTION_UNREG";
    private static final String ACTION_PURCHASE_REFRESH = "com.zenrotro.belnevia.action.PURCHASE_REFRESH";
    /**
     * Request codes that onActivityResult uses to tell the sign-in result from the root grant.
     */
    private static final int REQUEST_SIGN_IN = 1;
    private static final int REQUEST_ROOT = 2;

    /**
     * Set in onCreate from the fragment tagged "settings"; refreshScreen uses it, so nothing may
     * redraw before onCreate finds the fragment.
     */
    private SettingsFragment settings;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing RESULT extra counts as failure.
            boolean result = intent.getBooleanExtra("com.zenrotro.belnevia.extra.RESULT", false);
            // A successful registration schedules the register job. A failed registration or
            // unregistration shows a toast, and a purchase refresh never does. Every broadcast,
            // success or failure, then redraws the screen.
            if (ACTION_REG.equals(intent.getAction()) && result) {
                scheduleRegisterJob();
            } else if (!ACTION_PURCHASE_REFRESH.equals(intent.getAction()) && !result) {
                Toast.makeText(MainActivity.this, R.string.account_registration_err, Toast.LENGTH_SHORT).show();
            }
            refreshScreen();
        }
    };

    /**
     * Hands the group key and the account of the new registration to the server.
     */
    private void scheduleRegisterJob() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PersistableBundle extra = new PersistableBundle();
        // An empty group key is sent when none is stored, while a missing account name or type is
        // put as null.
        extra.putString("com.zenrotro.taskernow.extra.TOKEN", prefs.getString("not_key", ""));
        extra.putString("com.zenrotro.taskernow.extra.NAME", prefs.getString("account_name", null));
        extra.putString("com.zenrotro.taskernow.extra.TYPE", prefs.getString("account_type", null));
        // Job id "1" is the register task in JobFactory.
        BuiltInScheduledService.scheduleOneOff(this, extra, "1");
    }

    /**
     * Redraws the fragment from stored state: registered or not, whether buying is offered, and
     * the device's Wi-Fi IP address.
     */
    private void refreshScreen() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String account = prefs.getString("account_name", null);
        if (account != null) {
            settings.showRegistered(account);
        } else {
            settings.showUnregistered();
        }

        // A purchase is only kept for a registered account, so there is nothing to buy without one.
        if (account == null || prefs.getBoolean("sub_result", false)) {
            // A stored sub_result of true also disables it, so buying is offered only when an
            // account is stored and sub_result is false or absent.
            settings.disableBuySub();
        } else {
            settings.enableBuySub();
        }

        // A new helper is made on every refresh, so each resume shows the current address.
        settings.setWifiIpSummary(new WifiNetworkHelper(this).getIpAddress());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the notification channels on every start, before the jobs below are scheduled.
        NotificationHelper.createAllChannels(this);
        // Scheduling again would restart the 12-hour period, so only a missing cleanup job is
        // scheduled.
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean cleanupPending = false;
        if (scheduler != null) {
            // Any pending job with id 4 counts. Without a scheduler service the loop is skipped
            // and the job is scheduled anyway.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                cleanupPending |= job.getId() == 4;
            }
        }
        if (!cleanupPending) {
            BuiltInScheduledService.schedulePeriodic(this, null, "4");
        }

        // Only a fresh start adds the fragment; after recreation the framework restores it under
        // the same tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), "settings")
                    .commit();
        }
        // Runs the commit now, so findFragmentByTag below sees the fragment within this call.
        getFragmentManager().executePendingTransactions();
        settings = (SettingsFragment) getFragmentManager().findFragmentByTag("settings");

        IntentFilter filter = new IntentFilter(ACTION_REG);
        filter.addAction(ACTION_UNREG);
        filter.addAction(ACTION_PURCHASE_REFRESH);
        // Registered once per create and removed in onDestroy, so broadcasts are handled even
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on every resume picks up changes made while sign-in or another screen was in
        // front.
        refreshScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys are SettingsFragment's preference keys; returning false leaves any other preference
        // to its default handling.
        switch (preference.getKey()) {
            case "register": {
                // The signed-in account grants the email and both Drive scopes together.
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(DriveClient.driveAppDataScope, DriveClient.driveFileScope)
                        .build();
                startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_SIGN_IN);
                return true;
            }
            case "unregister":
                // Unregistration starts directly, without a sign-in step.
                HelperService.startUnregistration(this);
                return true;
            case "grant_primary":
            // Both grant preferences run the same root request, and the result is saved under
            // "defroot" whichever one was tapped.
            case "grant_sdcard": {
                Intent intent = new RootManager(this).getRootRequestIntent(this);
                // A null intent means no app can take the request, which is reported with a toast.
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_ROOT);
                } else {
                    Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            case "buy_sub": {
                // Nothing is bought while the store answers unpaid.
                BillingStandIn.Purchase purchase = BillingStandIn.purchase(this);
                if (purchase != null) {
                    PersistableBundle extra = new PersistableBundle();
                    extra.putString("com.zenrotro.taskernow.extra.INFO", purchase.info);
                    extra.putString("com.zenrotro.taskernow.extra.SIG", purchase.signature);
                    // Job id "3" is the subscription sync; it gets the purchase info and
                    // signature.
                    BuiltInScheduledService.scheduleOneOff(this, extra, "3");
                }
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failed or cancelled sign-in comes out of getResult as an ApiException and shows a
        // toast.
        if (requestCode == REQUEST_SIGN_IN) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                // Without an Account object nothing is started and no message is shown.
                if (account != null && account.getAccount() != null) {
                    HelperService.startRegistration(this, account.getAccount(), null);
                }
            } catch (ApiException e) {
                Toast.makeText(this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_ROOT && resultCode == RESULT_OK) {
            new RootManager(this).saveRoot(this, "defroot", data);
        }
    }
}
