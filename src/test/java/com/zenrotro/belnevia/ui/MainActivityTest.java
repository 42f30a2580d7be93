/*
 * Checks the settings screen hosted by MainActivity: account register and unregister, the storage
 * folder grant, the device name and the subscription purchase. Preferences the screen must read on
 * start are written to the default shared preferences before open(). Later changes are pushed with
 * local broadcasts, sent the way HelperService and the sync job send them, and the main looper is
 * idled after every click or broadcast. Scheduled work is checked as pending JobScheduler jobs by
 * id. tearDown clears the purchase set through BillingStandIn and ends the activity, so the next
 * test starts without either.
 */
package com.zenrotro.belnevia.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.services.HelperService;
import com.zenrotro.flipper.RootManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private SettingsFragment settings;

    @After
    public void tearDown() {
        BillingStandIn.setPurchase(null);
        Devices.closeAll();
    }

    private void open() {
        activity = Devices.start(MainActivity.class, null);
        // The settings fragment is found by its tag "settings", and the result is null if
        // MainActivity did not add it under that tag.
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        Preference pref = settings.findPreference(key);
        // Rows are matched by identity with the Preference object and clicked by index through the
        // ListView, as a user tap would be.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // Fails instead of passing silently when the preference has no row in the list.
        fail("no row for " + key);
    }

    /** A result as HelperService and the sync job send it. */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the result is checked.
        shadowOf(getMainLooper()).idle();
    }

    private JobScheduler jobs() {
        return (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void start_settingsHandUnregisterAndStorageGrantToMainActivity() {
        // Written before open() so that the screen starts as already registered.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account_name", "me@example.com").commit();
        open();
        assertNotNull(settings);
        assertEquals("me@example.com", settings.findPreference("register").getSummary());
        // With an account stored, register is disabled and shows the account name as its summary.
        assertFalse(settings.findPreference("register").isEnabled());

        click("unregister");
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(HelperService.class.getName(), service.getComponent().getClassName());
        // Unregister is handed to HelperService as a started service with this action.
        assertEquals("com.zenrotro.belnevia.action.ACTION_UNREG", service.getAction());

        // No folder picker installed: refused with a message.
        click("grant_primary");
        assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "Picker";
        // Registering a handler for the open-tree intent lets the next click start it for a
        // result.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker);
        click("grant_primary");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        // Returning the tree as the result makes MainActivity store it as the defroot root, which
        // is read back below through RootManager.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(new RootManager(activity).getRoot("defroot").getDocumentFile(activity).getUri().toString()
                .startsWith(tree.toString()));
    }

    @Test
    public void register_startsGoogleSignIn_stopsAtSignInResult() {
        open();
        assertTrue(settings.findPreference("register").isEnabled());
        assertFalse(settings.findPreference("unregister").isEnabled());
        click("register");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in is started with request code 1.
        assertEquals(1, request.requestCode);
        assertTrue(request.intent.getComponent().getClassName().startsWith("com.google.android.gms.auth.api.signin"));
        // Google's sign-in is not here: a sign-in without a result is reported as failed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        // A failed sign-in starts no service.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void deviceNameChange_showsInSummary_emptyNameRefused() {
        open();
        EditTextPreference name = (EditTextPreference) settings.findPreference("device_name");
        // The second pass types nothing, and the summary stays at the first name.
        for (String typed : new String[] {"Desk PC", ""}) {
            click("device_name");
            name.getEditText().setText(typed);
            ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling after the positive button lets the change reach the summary before it is
            // checked.
            shadowOf(getMainLooper()).idle();
            assertEquals("Desk PC", name.getSummary());
        }
        // The refused empty name was not stored either.
        assertEquals("Desk PC", PreferenceManager.getDefaultSharedPreferences(activity).getString("device_name", null));
    }

    @Test
    public void buySub_disabledWithoutAccount_unpaidSchedulesNothing_purchaseSchedulesSyncJob() {
        open();
        // These purchase data and signature strings are expected back unchanged as job extras.
        BillingStandIn.Purchase purchase = new BillingStandIn.Purchase("{\"orderId\":\"1\"}", "c2ln");
        // No account registered: the sync job would drop the purchase, so nothing can be bought yet.
        BillingStandIn.setPurchase(purchase);
        // buy_sub is disabled without an account even though a purchase is available.
        assertFalse(settings.findPreference("buy_sub").isEnabled());
        click("buy_sub");
        // Job id 3 is the one the purchase schedules, and clicking the disabled row schedules
        // nothing.
        assertNull(jobs().getPendingJob(3));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("account_name", "me@example.com").commit();
        // The refresh broadcast makes the screen see the new account, which the later clicks rely
        // on.
        broadcast(new Intent("com.zenrotro.belnevia.action.PURCHASE_REFRESH"));
        BillingStandIn.setPurchase(null);
        // With no purchase set, the click schedules nothing.
        click("buy_sub");
        assertNull(jobs().getPendingJob(3));

        BillingStandIn.setPurchase(purchase);
        click("buy_sub");
        // The purchase data and signature are passed to the job under the INFO and SIG extras.
        JobInfo job = jobs().getPendingJob(3);
        assertNotNull(job);
        assertEquals("{\"orderId\":\"1\"}", job.getExtras().getString("com.zenrotro.taskernow.extra.INFO"));
        assertEquals("c2ln", job.getExtras().getString("com.zenrotro.taskernow.extra.SIG"));

        // The sync job's verdict (from the backend, which is not here) and its refresh broadcast.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("sub_result", true).commit();
        // Once sub_result is true, the refresh disables buy_sub and shows no toast.
        broadcast(new Intent("com.zenrotro.belnevia.action.PURCHASE_REFRESH"));
        assertFalse(settings.findPreference("buy_sub").isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationResult_schedulesRegisterJob_failureIsReported() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("not_key", "k1").putString("account_name", "me@example.com")
                .putString("account_type", "com.google").commit();
        // The registration job takes the token, account name and account type from these
        // preferences.
        open();
        // A successful registration result schedules job 1 with those three values and shows no
        // toast.
        broadcast(new Intent("com.zenrotro.belnevia.action.ACTION_REG").putExtra("com.zenrotro.belnevia.extra.RESULT", true));
        JobInfo job = jobs().getPendingJob(1);
        assertEquals("k1", job.getExtras().getString("com.zenrotro.taskernow.extra.TOKEN"));
        assertEquals("me@example.com", job.getExtras().getString("com.zenrotro.taskernow.extra.NAME"));
        assertEquals("com.google", job.getExtras().getString("com.zenrotro.taskernow.extra.TYPE"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A failed result, here for unregister, shows the registration error toast.
        broadcast(new Intent("com.zenrotro.belnevia.action.ACTION_UNREG").putExtra("com.zenrotro.belnevia.extra.RESULT", false));
        assertEquals(activity.getString(R.string.account_registration_err), ShadowToast.getTextOfLatestToast());
    }
}
