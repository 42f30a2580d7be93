/*
 * Runs scheduled jobs by building a BuiltInScheduledService and passing onStartJob a JobParameters
 * made through a reflected constructor. It then polls the ShadowJobService until the job calls
 * jobFinished. The reschedule flag passed to jobFinished is each run's result, and shared default
 * prefs hold the account and marks between runs within a test. The guard's refused list stays
 * empty, since every backend job stops at Google auth first.
 */
package com.zenrotro.belnevia.services.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import com.zenrotro.belnevia.LoopbackGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import java.lang.reflect.Constructor;

/**
 * Job 16: scheduled jobs through BuiltInScheduledService and JobFactory. Each job that calls the
 * backend ends at Google auth (the request never leaves), which it reports as a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Every extras key starts with this prefix; extras prepends it.
     */
    private static final String X = "com.zenrotro.taskernow.extra.";
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private LoopbackGuard guard;

    @Before
    public void setUp() throws Exception {
        guard = new LoopbackGuard();
    }

    @After
    public void tearDown() throws Exception {
        guard.close();
    }

    /** The scheduler's JobParameters for a job id and its extras. */
    private static JobParameters params(int jobId, PersistableBundle extras) throws Exception {
        // The constructor is reached by reflection with this exact parameter list; if the
        // platform's list differs, getConstructor throws NoSuchMethodException.
        Constructor<JobParameters> c = JobParameters.class.getConstructor(IBinder.class, String.class, int.class,
                PersistableBundle.class, Bundle.class, ClipData.class, int.class, boolean.class, boolean.class,
                boolean.class, Uri[].class, String[].class, Network.class);
        // Only jobId and extras are given; the other arguments are null, zero or false.
        return c.newInstance(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null);
    }

    private static PersistableBundle extras(String... keyValues) {
        PersistableBundle extras = new PersistableBundle();
        // Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            extras.putString(X + keyValues[i], keyValues[i + 1]);
        return extras;
    }

    /** Starts the job on a new service, waits (bounded) for jobFinished and returns its reschedule flag. */
    private static boolean run(int jobId, PersistableBundle extras) throws Exception {
        // A new service for each run, so one run's finished and reschedule flags never carry into
        // the next.
        BuiltInScheduledService service = Robolectric.buildService(BuiltInScheduledService.class).create().get();
        // true means the job goes on asynchronously and reports through jobFinished later.
        assertTrue(service.onStartJob(params(jobId, extras)));
        ShadowJobService shadow = shadowOf(service);
        // 600 polls of 50 ms bound the wait at 30 seconds.
        for (int i = 0; i < 600 && !shadow.getIsJobFinished(); i++)
            Thread.sleep(50);
        assertTrue("job " + jobId + " finished", shadow.getIsJobFinished());
        service.onDestroy();
        return shadow.getIsRescheduleNeeded();
    }

    @Test
    public void unregisterJob_takesAccountFromExtras_andStopsAtGoogleAuth() throws Exception {
        // The group's mark (set by RegisterDeviceJob) is cleared only once the backend has the removal.
        prefs.edit().putBoolean("not_sync", true).commit();
        // With an account in the extras the job stops at auth and asks for a retry, and the
        // not_sync mark is kept.
        assertTrue(run(2, extras("NAME", "me@example.com", "TYPE", "com.google", "TOKEN", "key1")));
        assertTrue(prefs.getBoolean("not_sync", false));
        // No account in the extras (a saved one is not used): done, nothing to retry.
        prefs.edit().putString("account_name", "me@example.com").putString("account_type", "com.google").commit();
        // The account saved in prefs just above is ignored, so the job ends without a retry.
        assertFalse(run(2, extras("TOKEN", "key1")));
        assertTrue(prefs.getBoolean("not_sync", false));
        assertTrue(guard.refused.isEmpty());
    }

    @Test
    public void jobIds_runTheirTasks_unknownIdIsNotStarted() throws Exception {
        // The group is marked only once the backend has it.
        assertTrue(run(1, extras("NAME", "me@example.com", "TYPE", "com.google", "TOKEN", "reg1")));
        // Job 1 asks for a retry and never sets the not_sync mark.
        assertFalse(prefs.contains("not_sync"));

        // Subscription sync uses the saved account: none saved, nothing to do; saved, it ends at auth.
        PersistableBundle purchase = extras("SIG", "sig", "INFO", "{}");
        // With no account saved, job 3 finishes without a retry; once one is saved, it stops at
        // auth and asks for one.
        assertFalse(run(3, purchase));
        prefs.edit().putString("account_name", "me@example.com").putString("account_type", "com.google").commit();
        assertTrue(run(3, purchase));
        assertFalse(prefs.contains("sub_sync") || prefs.contains("sub_result"));

        // Trash cleanup needs a Google sign-in, which there is none of, and never asks for a retry.
        assertFalse(run(4, new PersistableBundle()));

        BuiltInScheduledService service = Robolectric.buildService(BuiltInScheduledService.class).create().get();
        // Id 9 is unknown, so onStartJob returns false and nothing runs.
        assertFalse(service.onStartJob(params(9, new PersistableBundle())));
        assertTrue(guard.refused.isEmpty());
    }
}
