/*
 * Receives Firebase Cloud Messaging data messages and turns each one into either Drive sync work
 * or a query broadcast for a plugin host. It also re-registers the device when the messaging token
 * changes. Sync messages addressed to this device start HelperService through startServiceCompat.
 * Other messages carrying text and a sender become a REQUEST_QUERY broadcast with the text in a
 * pass-through bundle. The device name and the account both come from default SharedPreferences,
 * under device_name and under account_name and account_type.
 */
package com.zenrotro.belnevia.services;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.ui.QueryMessageReceived;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.SendException;

import plugin.locale.api.tasker.ActivityResults;

import java.util.Map;

public class CloudListenerService extends FirebaseMessagingService {

    /**
     * On API 26 and above a plain startService is used only when the app is exempt from battery
     * optimizations. Otherwise startForegroundService is used, which obliges the started service
     * to call startForeground soon after. A null PowerManager also takes the foreground path.
     */
    public static void startServiceCompat(Context context, Intent service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null
                    && pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
                context.startService(service);
            } else {
                context.startForegroundService(service);
            }
        } else {
            context.startService(service);
        }
    }

    /**
     * The ACTIVITY extra carries the class name of QueryMessageReceived, the activity this query
     * request concerns.
     */
    public static Intent createQueryIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                        QueryMessageReceived.class.getName());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d("BelneVia", "on deleted messages");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; any notification part of the message is ignored here.
        Map<String, String> data = message.getData();
        String msg = data.get("user_message");
        String syncAction = data.get("sync_message");
        boolean sync = false;
        if (syncAction != null) {
            try {
                // parseBoolean yields true only for "true" in any letter case, so "TRUE" enables
                // sync while "yes" or "1" do not.
                sync = Boolean.parseBoolean(data.get("sync_message"));
            } catch (Exception e) {
                sync = false;
            }
        }
        String from = data.get("from_device");
        String to = data.get("target_device");


        // A sync message without a target skips this branch and can still be handled as a text
        // message below.
        if (sync && to != null) {
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(this);
            String name =
                    pref.getString("device_name",
                            getString(R.string.default_name));
            // The message is handled only when the sender is not this device and the target
            // matches its name, both ignoring case. With device_name "Phone", from "web" and to
            // "phone" it is handled; with from "PHONE" it is treated as this device's own echo and
            // dropped. A null sender passes the first test.
            if (!name.equalsIgnoreCase(from)
                    && to.equalsIgnoreCase(name)) {
                // A web sender either reports a finished transfer or offers a file to download;
                // any other sender triggers a full app download from Drive.
                if ("web".equalsIgnoreCase(from)) {
                    String result = data.get("sync_message_result");
                    String fileId = data.get("sync_message_file_id");
                    // The comparison is case-sensitive against "true", so "True" falls into the
                    // download branch.
                    if (result != null && Boolean.TRUE.toString()
                            .equals(result)) {
                        Intent service =
                                HelperService.createDriveDeleteIntent(this, fileId);
                        startServiceCompat(this, service);
                    } else {
                        String downloadUrl =
                                data.get("sync_message_link");
                        String senderApiKey =
                                data.get("sync_message_sender_api");
                        String fileName =
                                data.get("sync_message_file_name");
                        Intent service =
                                HelperService.createDrivePubDownloadIntent(this,
                                        downloadUrl, fileId, senderApiKey, fileName);
                        startServiceCompat(this, service);
                    }
                } else {
                    Intent service =
                            HelperService.createDriveDownloadAppIntent(this);
                    startServiceCompat(this, service);
                }
            }
            // Sync messages end here whether or not they were for this device, so they never reach
            // the broadcast path.
            return;
        }

        // Both the text and the sender are required; the target is optional.
        if (msg != null && from != null) {
            Bundle msgBundle = new Bundle();
            Intent intent = createQueryIntent();
            // No FROM extra is set for a web sender, so the receiving side sees no sender in that
            // case.
            if (!"web".equalsIgnoreCase(from))
                msgBundle.putString("com.zenrotro.belnevia.extra.FROM", from);
            msgBundle.putString("com.zenrotro.belnevia.extra.MESSAGE", msg);
            if (to != null) {
                msgBundle.putString("com.zenrotro.belnevia.extra.TO", to);
            }
            ActivityResults.PassThroughData.attachData(intent, msgBundle);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        Log.d("BelneVia", "message sent " + s);
    }

    /**
     * Without a saved account only a log line is written and the new token is not registered.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("BelneVia", "on new token is called");
        if (token == null) {
            return;
        }
        Log.d("BelneVia", "token received");

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this);
        String name = pref.getString("account_name", null);
        String type = pref.getString("account_type", null);
        if (name != null && type != null) {
            Account account = new Account(name, type);
            // The cached reg_id, not_key and id_token are removed before registration starts, so
            // the old values are not kept alongside the new token.
            pref.edit().remove("reg_id").remove("not_key")
                    .remove("id_token").apply();
            HelperService.startRegistration(this, account, token);
        } else
            Log.d("BelneVia", "name or type is null");
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        // Only SendException carries an error code; every other exception logs just its message.
        if (e instanceof SendException) {
            Log.d("BelneVia",
                    "error: " + ((SendException) e).getErrorCode());
        }
        Log.d("BelneVia", "error msg: " + e.getMessage());
    }
}
