/*
 * Application class that owns the single process-wide DeviceDatabase and makes sure Firebase is
 * initialised whenever the app object is created.
 */
package com.zenrotro.belnevia.core;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

public class BelneVia extends Application {
    // Global device database
    private static DeviceDatabase database;

    /**
     * The Context must be the BelneVia application object itself; any other Context fails the cast
     * and kills the process.
     */
    public static BelneVia fromContext(Context ctx) {
        BelneVia belneVia = null;
        try {
            belneVia = (BelneVia) ctx;
        } catch (ClassCastException e) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return belneVia;
    }

    public DeviceDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The field is static, so the database is built once per process even if onCreate runs
        // again.
        if (database == null) {
            database = new DeviceDatabase(getApplicationContext());
        }
        // FirebaseInitProvider does this when the process starts; a host that starts providers
        // only on first use (Robolectric) would leave FirebaseMessaging without its app. A second
        // call returns the same app.
        FirebaseApp.initializeApp(this);
    }
}
