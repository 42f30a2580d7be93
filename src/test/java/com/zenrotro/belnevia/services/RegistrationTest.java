/*
 * Tests registration and unregistration through HelperService's static starters, which only queue
 * a service intent. handleStarted takes that intent from the shadow application, runs
 * onHandleIntent on a worker thread and then drains the main looper. A LocalBroadcastManager
 * receiver added in setUp logs each result as the short action name plus its boolean, and the
 * tests compare the log in order. The guard's refused list shows which hosts were contacted, and
 * prefs and the JobScheduler show what state was kept or scheduled.
 */
package com.zenrotro.belnevia.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PersistableBundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.zenrotro.belnevia.LoopbackGuard;
import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.MainActivity;
import com.zenrotro.belnevia.wifi.Loopback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 16: registration and unregistration through HelperService, up to their boundary: Google auth
 * fails under Robolectric, and Firebase Installations and the FCM group server are refused on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String REG = "com.zenrotro.belnevia.action.ACTION_REG";
    private static final String UNREG = "com.zenrotro.belnevia.action.ACTION_UNREG";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Filled only by the receiver on the main looper after handleStarted idles it, so a plain list
     * is enough.
     */
    private final List<String> results = new ArrayList<>();
    private LoopbackGuard guard;
    private HelperService service;

    @Before
    public void setUp() throws Exception {
        guard = new LoopbackGuard();
        service = Robolectric.buildService(HelperService.class).create().get();
        IntentFilter filter = new IntentFilter(REG);
        filter.addAction(UNREG);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action prefix "com.zenrotro.belnevia.action." is 29 characters, so this
                // keeps "ACTION_REG" or "ACTION_UNREG". The default of true means a logged false
                // was sent explicitly.
                results.add(intent.getAction().substring(29) + " " + intent.getBooleanExtra("com.zenrotro.belnevia.extra.RESULT", true));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        guard.close();
    }

    /** Runs the intent the app started for HelperService on a worker thread, as the service does. */
    private void handleStarted() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HelperService.class.getName(), started.getComponent().getClassName());
        Thread worker = new Thread(() -> service.onHandleIntent(started));
        worker.start();
        // The join is bounded, and the isAlive check turns a hung handler into a failure rather
        // than a stuck test.
        worker.join(60000);
        assertFalse(worker.isAlive());
        // Toasts and local broadcasts posted back to the main thread are delivered here, before
        // the assertions read them.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void register_signInResultReachesTokenRequest_refusedOnLoopback_failureShownOnStartScreen() throws Exception {
        // Given a messaging token, it stops at Google auth before any request.
        HelperService.startRegistration(app, new Account("me@example.com", "com.google"), "tok");
        handleStarted();
        // No refused connection: the run with a token stops before making any request.
        assertTrue(guard.refused.isEmpty());

        // From the start screen: the sign-in result brings no token, so the app's own Firebase is
        // asked for one, and Firebase Installations is refused on loopback.
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = start.get();
        // Clicking the "register" preference in the fragment tagged "settings" starts the sign-in
        // activity for a result.
        activity.onPreferenceClick(((PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings"))
                .findPreference("register"));
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries only an account under "googleSignInAccount" and no token.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("me@example.com", "com.google"))));
        handleStarted();
        assertEquals(app.getString(R.string.account_registration_err), ShadowToast.getTextOfLatestToast());
        // Installations goes on in the background after the token request failed: two calls, each tried twice.
        Loopback.await(() -> guard.refused.size() == 4);
        assertEquals(Collections.nCopies(4, "CONNECT firebaseinstallations.googleapis.com:443 HTTP/1.1"), guard.refused);
        // Ends the activity's lifecycle so it does not carry into later checks.
        start.pause().stop().destroy();

        // Both registration runs report false.
        assertEquals(Arrays.asList("ACTION_REG false", "ACTION_REG false"), results);
        // Nothing from the failed registration is saved.
        assertFalse(prefs.contains("account_name") || prefs.contains("reg_id") || prefs.contains("not_key"));
    }

    /** HelperService as it goes on when the FCM group server (not here) has accepted the removal. */
    public static class AcceptedByFcm extends HelperService {
        @Override
        public void removeNotificationKey(String senderId, String accountName, String regId, String idToken) {
        }
    }

    @Test
    public void unregister_stopsAtFcmServer_keepsRegistration_acceptedWithMarkSchedulesJob2() throws Exception {
        // Seeds a complete saved registration, with not_sync marking the group as synced.
        prefs.edit().putString("reg_id", "r1").putString("id_token", "t1").putString("not_key", "k1")
                .putString("account_name", "me@example.com").putString("account_type", "com.google")
                .putBoolean("not_sync", true).commit();
        HelperService.startUnregistration(app);
        handleStarted();
        // The refused list is the failure message, so a mismatch shows which hosts were tried.
        assertTrue(guard.refused.toString(), guard.refused.contains("CONNECT fcm.googleapis.com:443 HTTP/1.1"));
        assertEquals("r1", prefs.getString("reg_id", null));
        assertEquals("me@example.com", prefs.getString("account_name", null));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A removal the FCM server refused keeps the saved registration and schedules nothing.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        // Accepted: the registration is cleared and, as RegisterDeviceJob marked the group, job 2 tells the backend.
        service = Robolectric.buildService(AcceptedByFcm.class).create().get();
        HelperService.startUnregistration(app);
        handleStarted();
        PersistableBundle job = scheduler.getPendingJob(2).getExtras();
        // Job 2 gets the saved not_key and the account name and type.
        assertEquals("k1 me@example.com com.google", job.getString("com.zenrotro.taskernow.extra.TOKEN") + " "
                + job.getString("com.zenrotro.taskernow.extra.NAME") + " " + job.getString("com.zenrotro.taskernow.extra.TYPE"));
        assertFalse(prefs.contains("reg_id") || prefs.contains("account_name"));

        // Offline: refused before any request.
        int requests = guard.refused.size();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        HelperService.startUnregistration(app);
        handleStarted();
        assertEquals(requests, guard.refused.size());

        // The log in order: refused removal, accepted removal, offline removal.
        assertEquals(Arrays.asList("ACTION_UNREG false", "ACTION_UNREG true", "ACTION_UNREG false"), results);
    }
}
