/*
 * IntentService that writes a Device to DeviceDatabase on its worker thread instead of the
 * caller's thread. requestPositionUpdate packs the device under the DEVICE extra with the
 * UPDATE_POS action, and onHandleIntent unpacks it and calls updateDevice. Failures are swallowed,
 * so the caller gets no result back.
 */
package com.zenrotro.belnevia.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

public class ForegroundService extends IntentService {

    public ForegroundService() {
        super("ForegroundService");
    }

    /**
     * If the database cannot be opened, the method returns at once. Otherwise the helper is closed
     * in finally, even when updateDevice throws.
     */
    private void updateDevice(Device device) {
        Context context = getApplicationContext();
        SQLiteDatabase db = null;
        DeviceDatabase helper = BelneVia.fromContext(context).getDatabase();
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            return;
        }
        try {
            helper.updateDevice(db, device);
        } catch (Exception e) {
        } finally {
            helper.close();
        }
    }

    /**
     * The device travels as a Parcelable extra, so the service works on its own copy instead of
     * the activity's object.
     */
    public static void requestPositionUpdate(Activity activity, Device device) {
        Intent intent = new Intent(activity, ForegroundService.class);
        intent.setAction("com.zenrotro.belnevia.services.action.UPDATE_POS");
        intent.putExtra("com.zenrotro.belnevia.services.extra.DEVICE", device);
        activity.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if ("com.zenrotro.belnevia.services.action.UPDATE_POS".equals(action)) {
                final Device dev =
                        intent.getParcelableExtra("com.zenrotro.belnevia.services.extra.DEVICE");
                updateDevice(dev);
            }
        }
    }

}
