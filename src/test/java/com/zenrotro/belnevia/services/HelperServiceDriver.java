/*
 * Runs one intent through a HelperService built with that intent, calling onHandleIntent on the
 * caller's thread between create and destroy so the whole lifecycle completes before handle
 * returns.
 */
package com.zenrotro.belnevia.services;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Does HelperService's work for an intent the app started, as its worker thread would. */
public final class HelperServiceDriver {
    private HelperServiceDriver() {
    }

    public static void handle(Intent intent) {
        ServiceController<HelperService> controller = Robolectric.buildService(HelperService.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }
}
