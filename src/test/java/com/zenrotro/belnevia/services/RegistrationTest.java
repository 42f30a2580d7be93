package com.zenrotro.belnevia.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.belnevia.LoopbackGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 16: registration and unregistration through HelperService, up to their boundary: Firebase
 * and Google auth fail under Robolectric, and the FCM group server is refused on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String REG = "com.zenrotro.belnevia.action.ACTION_REG";
    private static final String UNREG = "com.zenrotro.belnevia.action.ACTION_UNREG";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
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
        worker.join(60000);
        assertFalse(worker.isAlive());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void register_stopsAtGoogleAuth_andReportsFailure() throws Exception {
        HelperService.startRegistration(app, new Account("me@example.com", "com.google"), "tok");
        handleStarted();
        // Without a token it asks Firebase, which has no app here.
        HelperService.startRegistration(app, new Account("me@example.com", "com.google"), null);
        handleStarted();
        assertEquals(Arrays.asList("ACTION_REG false", "ACTION_REG false"), results);
        assertFalse(prefs.contains("account_name") || prefs.contains("reg_id") || prefs.contains("not_key"));
        assertTrue(guard.refused.isEmpty());
    }

    @Test
    public void unregister_stopsAtFcmServer_andKeepsRegistration() throws Exception {
        prefs.edit().putString("reg_id", "r1").putString("id_token", "t1").putString("not_key", "k1")
                .putString("account_name", "me@example.com").putString("account_type", "com.google")
                .putBoolean("not_sync", true).commit();
        HelperService.startUnregistration(app);
        handleStarted();
        assertTrue(guard.refused.toString(), guard.refused.contains("CONNECT fcm.googleapis.com:443 HTTP/1.1"));

        // Offline: refused before any request.
        int requests = guard.refused.size();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        HelperService.startUnregistration(app);
        handleStarted();
        assertEquals(requests, guard.refused.size());

        assertEquals(Arrays.asList("ACTION_UNREG false", "ACTION_UNREG false"), results);
        assertEquals("r1", prefs.getString("reg_id", null));
        assertEquals("me@example.com", prefs.getString("account_name", null));
        assertTrue(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }
}
