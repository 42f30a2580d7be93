/*
 * Static helpers shared by the wifi tests. They reach the app's DeviceDatabase through the
 * BelneVia application object and play a network peer that connects to a loopback port and writes
 * modified-UTF strings. They also poll, running the Robolectric main looper, until a condition
 * holds or a deadline passes. host(), result() and lastBroadcast() form a round trip: host()
 * builds a fire intent whose completion intent has action DONE, and the two readers search the
 * broadcasts recorded by the shadow application, newest first. Each database helper closes the
 * DeviceDatabase in a finally block, so a failing call still releases it.
 */
package com.zenrotro.belnevia.wifi;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Shared setup for the loopback network tests: the device store, peers writing UTF strings, bounded waits. */
public final class Loopback {
    /**
     * Action and extra key of the locale/Tasker plug-in protocol: tests find the last QUERY
     * broadcast and read the message data from its PASS_THROUGH bundle.
     */
    public static final String QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    public static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

    /** Action of the completion intent that host() hands over; result() reads its result code. */
    public static final String DONE = "com.zenrotro.belnevia.test.DONE";

    private Loopback() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DeviceDatabase database() {
        // The cast requires the Robolectric application to be the app's BelneVia class; any other
        // class throws ClassCastException.
        return ((BelneVia) app()).getDatabase();
    }

    /** Stores a device at 127.0.0.1 (the store outlives a test, so it is emptied first when clear is set). */
    public static Device addDevice(String name, boolean clear) {
        DeviceDatabase database = database();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            if (clear)
                database.deleteDevices(db, database.getAllDevices(db));
            Device device = new Device();
            device.setName(name);
            device.setIp("127.0.0.1");
            database.insertDevice(db, device);
            // Reads the row back by name instead of returning the local object, so the caller gets
            // what the store actually saved.
            return database.getDevice(db, name);
        } finally {
            // Closing in finally releases the database even when the insert or the lookup throws.
            database.close();
        }
    }

    public static void update(Device device) {
        DeviceDatabase database = database();
        try {
            database.updateDevice(database.getWritableDatabase(), device);
        } finally {
            database.close();
        }
    }

    public static List<Device> devices() {
        DeviceDatabase database = database();
        try {
            return database.getAllDevices(database.getReadableDatabase());
        } finally {
            database.close();
        }
    }

    /**
     * Connects to a loopback port (retrying while its server starts) and writes each string as UTF, in one
     * piece: RegistrationServer reads the optional MAC only when it has already arrived.
     */
    public static void send(int port, String... texts) throws Exception {
        // The 10 s deadline covers the whole retry loop; with 100 ms between refused attempts,
        // that is roughly a hundred tries before the last IOException is rethrown.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port);
                 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
                for (String text : texts)
                    out.writeUTF(text);
                return;
            } catch (IOException e) {
                // A failure partway through retries the whole sequence on a new connection; past
                // the deadline the last exception propagates.
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Polls (running main-looper work) until the check gives a non-null value, for at most 15 s. */
    public static <T> T await(Callable<T> check) throws Exception {
        // Each round first idles the main looper, so posted callbacks such as loader results run
        // before the check sees the state.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            T value = check.call();
            // Both null and Boolean.FALSE mean not ready, so a check may be a plain condition or
            // return the object it waits for; await(() -> list.size() == 2) returns TRUE.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        // fail throws AssertionError; the return below exists only because the method must return
        // a value.
        fail("timed out");
        return null;
    }

    /** A plug-in host's fire intent asking for a completion broadcast. */
    public static Intent host() {
        // The completion intent is stored as an intent: URI string under the Tasker completion
        // extra, so any answer to it carries action DONE.
        return new Intent().putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                new Intent(DONE).toUri(Intent.URI_INTENT_SCHEME));
    }

    /** The result code the host was sent, or null when none was sent. */
    public static Integer result() {
        Bundle done = lastBroadcast(DONE);
        // getInt gives 0 when the result-code extra is absent, so a DONE broadcast without a code
        // reads as 0, not null.
        return done == null ? null : done.getInt("net.dinglisch.android.tasker.extras.RESULT_CODE");
    }

    /** The pass-through data of the last broadcast with the action, or null. */
    public static Bundle lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Walking backwards makes the newest matching broadcast win over earlier ones sent in the
        // same test.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i).getExtras();
        }
        return null;
    }
}
