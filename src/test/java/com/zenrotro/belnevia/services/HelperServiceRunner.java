package com.zenrotro.belnevia.services;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Runs HelperService's handler for one intent on the calling thread, as its worker thread would. */
public final class HelperServiceRunner {
    private HelperServiceRunner() {
    }

    public static void handle(Intent intent) {
        ServiceController<HelperService> service = Robolectric.buildService(HelperService.class, intent).create();
        service.get().onHandleIntent(intent);
        service.destroy();
    }
}
