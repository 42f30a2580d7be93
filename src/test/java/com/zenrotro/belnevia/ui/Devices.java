/*
 * Static helpers that all the UI tests share: starting activities and ending them together,
 * seeding and reading the database returned by Loopback.database(), and waiting on posted work.
 * Each database helper closes the DeviceDatabase in a finally block, so a failed call still
 * releases it.
 */
package com.zenrotro.belnevia.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;
import com.zenrotro.belnevia.wifi.Loopback;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared setup of the UI tests: the app's device database and bounded waits. */
final class Devices {
    private Devices() {
    }

    /**
     * Holds the controller of every activity started through start() until closeAll() ends them.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts the activity as the host does; closeAll() ends it after the test. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Ends the started activities, so that their loaders and receivers leave the shared app state. */
    static void closeAll() {
        for (ActivityController<?> controller : started) {
            // The list is static and shared, so a test that skips closeAll() leaves its activities
            // for the next caller to end.
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    static DeviceDatabase db() {
        return Loopback.database();
    }

    static Device device(String name, int position) {
        Device d = new Device();
        d.setName(name);
        // Every seeded device points at the loopback address.
        d.setIp("127.0.0.1");
        d.setPosition(position);
        return d;
    }

    /** Replaces the stored devices with these. */
    static void store(Device... devices) {
        DeviceDatabase db = db();
        SQLiteDatabase w = db.getWritableDatabase();
        try {
            // The existing rows are removed first, so a test sees only the devices it passes.
            db.deleteDevices(w, db.getAllDevices(w));
            for (Device d : devices) {
                db.insertDevice(w, d);
            }
        } finally {
            db.close();
        }
    }

    /** The stored devices in position order. */
    static List<Device> stored() {
        DeviceDatabase db = db();
        try {
            List<Device> list = new ArrayList<>(db.getAllDevices(db.getReadableDatabase()));
            // Collections.sort uses Device's natural order, which names() and the tests read as
            // position order.
            Collections.sort(list);
            return list;
        } finally {
            db.close();
        }
    }

    static String names() {
        StringBuilder b = new StringBuilder();
        for (Device d : stored()) {
            // Each name is followed by its position, so A at 5 gives A5, and the entries are
            // joined by single spaces.
            b.append(d.getName()).append(d.getPosition()).append(' ');
        }
        return b.toString().trim();
    }

    /** Runs posted work until the condition holds, for at most 15 s. */
    static void await(BooleanSupplier condition) {
        try {
            Loopback.await(condition::getAsBoolean);
        } catch (Exception e) {
            // Any exception from the wait surfaces as an AssertionError, so the test fails.
            throw new AssertionError(e);
        }
    }
}
