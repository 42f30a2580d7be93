/*
 * Feeds Firebase messages and new tokens straight into CloudListenerService and checks what it
 * sends on. A user message becomes a condition query broadcast carrying the text and its sender. A
 * sync message starts a HelperService action chosen by its keys, but only when it targets this
 * device and was not sent by it. A new token restarts registration only when an account is saved.
 * Broadcasts and service starts are read from the shadow application's queues.
 */
package com.zenrotro.belnevia.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrotro.belnevia.ui.QueryMessageReceived;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** Job 15: data messages from Firebase reach the condition or start the matching HelperService work. */
@RunWith(RobolectricTestRunner.class)
public class CloudListenerTest {
    private static final String A = "com.zenrotro.belnevia.action.";
    private static final String X = "com.zenrotro.belnevia.extra.";
    /**
     * The key under which the query broadcast carries the message data to the condition.
     */
    private static final String PASS = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowApplication shadowApp = shadowOf(app);
    private CloudListenerService service;

    @Before
    public void setUp() {
        // Built through Robolectric's service lifecycle so that `create` has run before the
        // handlers are called.
        service = Robolectric.buildService(CloudListenerService.class).create().get();
    }

    /**
     * Takes alternating keys and values; an odd number of arguments would throw on the missing
     * value.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2)
            bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Returns null when nothing was started, so tests can also assert that no action ran.
     */
    private Intent nextHelperAction() {
        Intent started = shadowApp.getNextStartedService();
        if (started != null)
            assertEquals(HelperService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void userMessage_becomesTheMessageQuery() {
        service.onMessageReceived(message("user_message", "lights on", "from_device", "Laptop", "target_device", "My Android"));
        List<Intent> sent = shadowApp.getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent query = sent.get(0);
        assertEquals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY", query.getAction());
        // The query names the condition's editor class, so the host knows which condition to ask.
        assertEquals(QueryMessageReceived.class.getName(), query.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        Bundle data = query.getBundleExtra(PASS);
        assertEquals("lights on", data.getString(X + "MESSAGE"));
        assertEquals("Laptop", data.getString(X + "FROM"));
        assertEquals("My Android", data.getString(X + "TO"));

        // From the web: no sender in the query. Without a sender: no query at all.
        service.onMessageReceived(message("user_message", "hi", "from_device", "web"));
        Bundle web = sent.get(1).getBundleExtra(PASS);
        assertEquals("hi", web.getString(X + "MESSAGE"));
        assertFalse(web.containsKey(X + "FROM"));
        assertFalse(web.containsKey(X + "TO"));
        // A message with no `from_device` makes no query, so the broadcast count stays at 2.
        service.onMessageReceived(message("user_message", "hi"));
        assertEquals(2, sent.size());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void syncMessages_startTheMatchingHelperAction() {
        prefs.edit().putString("device_name", "Phone").commit();
        // The target is matched against "Phone" regardless of case, as "PHONE", "phone" and
        // "Phone" all show.
        service.onMessageReceived(message("sync_message", "true", "from_device", "Laptop", "target_device", "PHONE"));
        assertEquals(A + "DRIVE_DOWNLOAD_APP_FOLDER", nextHelperAction().getAction());

        // A result flag together with a file id selects deleting that file.
        service.onMessageReceived(message("sync_message", "true", "from_device", "web", "target_device", "phone",
                "sync_message_result", "true", "sync_message_file_id", "f1"));
        Intent delete = nextHelperAction();
        assertEquals(A + "DRIVE_DELETE_PUB_FOLDER", delete.getAction());
        assertEquals("f1", delete.getStringExtra(X + "FILE_ID"));

        // A link selects the download, and the user message in the same data is ignored.
        service.onMessageReceived(message("sync_message", "true", "from_device", "web", "target_device", "Phone",
                "sync_message_file_id", "f2", "sync_message_link", "http://127.0.0.1/f2", "sync_message_sender_api", "key7",
                "sync_message_file_name", "a.pdf", "user_message", "ignored"));
        Intent download = nextHelperAction();
        assertEquals(A + "DRIVE_DOWNLOAD_PUB_FOLDER", download.getAction());
        assertEquals("http://127.0.0.1/f2", download.getStringExtra(X + "LINK"));
        assertEquals("f2", download.getStringExtra(X + "FILE_ID"));
        assertEquals("key7", download.getStringExtra(X + "SENDER"));
        assertEquals("a.pdf", download.getStringExtra(X + "FILE_NAME"));

        // Meant for another device, or sent by this one: nothing starts, nothing is broadcast.
        service.onMessageReceived(message("sync_message", "true", "from_device", "Laptop", "target_device", "Desk"));
        service.onMessageReceived(message("sync_message", "true", "from_device", "Phone", "target_device", "Phone"));
        assertNull(nextHelperAction());
        assertTrue(shadowApp.getBroadcastIntents().isEmpty());
    }

    @Test
    public void newToken_withSavedAccount_restartsRegistration() {
        // With no saved account, the new token starts nothing and the old registration values
        // stay.
        prefs.edit().putString("reg_id", "old").putString("not_key", "k").putString("id_token", "t").commit();
        service.onNewToken("tok2");
        assertNull(nextHelperAction());
        assertEquals("old", prefs.getString("reg_id", null));

        // Once an account is saved, the token starts registration with that account. The old
        // registration values are cleared, while the account itself is kept.
        prefs.edit().putString("account_name", "me@example.com").putString("account_type", "com.google").commit();
        service.onNewToken("tok3");
        Intent reg = nextHelperAction();
        assertEquals(A + "ACTION_REG", reg.getAction());
        assertEquals("tok3", reg.getStringExtra(X + "TOKEN"));
        assertEquals(new Account("me@example.com", "com.google"), reg.getParcelableExtra(X + "ACCOUNT"));
        assertFalse(prefs.contains("reg_id") || prefs.contains("not_key") || prefs.contains("id_token"));
        assertEquals("me@example.com", prefs.getString("account_name", null));
    }
}
