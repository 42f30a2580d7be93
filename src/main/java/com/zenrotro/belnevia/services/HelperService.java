/*
 * Runs every background job of the app on one worker thread, one queued intent at a time:
 * registering with cloud messaging, sending text messages, waking devices, transferring files,
 * syncing through Drive and firing IFTTT events. The static create/start methods pack an action
 * plus extras into an intent, and handleIntent reads the same extras back and routes to one
 * private worker method per action. Shared state lives in the default SharedPreferences:
 * registerDevice writes the account, registration id, id token and notification key, and the
 * sending and sync paths read them. Each worker opens the device database, looks up the target and
 * closes it before any network work. Outcomes go back to the calling host intent through
 * ActivityResults, or as a local broadcast for registration.
 */
package com.zenrotro.belnevia.services;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.bluetooth.BluetoothSender;
import com.zenrotro.belnevia.bluetooth.BluetoothService;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;
import com.zenrotro.belnevia.core.DriveClient;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.receivers.WakeLockReceiver;
import com.zenrotro.belnevia.services.jobs.BuiltInScheduledService;
import com.zenrotro.belnevia.services.tasks.TaskAwaiter;
import com.zenrotro.belnevia.services.tasks.TaskResult;
import com.zenrotro.belnevia.ui.SaveFragment;
import com.zenrotro.belnevia.wifi.SharedFileServer;
import com.zenrotro.belnevia.wifi.WifiNetworkHelper;
import com.zenrotro.belnevia.wifi.WifiSender;
import com.zenrotro.belnevia.wifi.WifiService;
import com.zenrotro.flipper.DeviceFileTree;
import com.zenrotro.flipper.DocumentFactory;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.FlipperException;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.model.File;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.belnevia.shared.ApiConstants;
import app.belnevia.api.BelneViaApi;
import app.belnevia.api.model.SendResult;
import plugin.locale.api.tasker.ActivityResults;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IntentService} handling account registration, messages, file transfers
 * and Drive synchronisation on a separate handler thread.
 */
public class HelperService extends IntentService {
    /**
     * Built in the constructor, shown in onCreate and removed in onDestroy, so the service runs as
     * a foreground service for its whole life.
     */
    private ForegroundNotifier foregroundHelper;
    /**
     * Partial wake lock held around each intent in onHandleIntent. It is not reference counted
     * (see onCreate), so one release() undoes any number of acquire() calls.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Created in onCreate and checked before cloud work (IFTTT, Drive, cloud sends and uploads);
     * when it refuses, the request is dropped.
     */
    private BackgroundDataChecker serviceGate;

    /**
     * Two days, 172,800,000 ms; files in the target Drive folder older than this are deleted
     * before each upload in uploadFileToDevice.
     */
    private static final long maxFileAgeMillis = TimeUnit.DAYS.toMillis(2);

    /**
     * Shared by every BelneViaApi client this service builds, in downloadPublicDriveFile,
     * sendNotification and sendSyncRequest.
     */
    private static final HttpTransport httpTransport = new NetHttpTransport();
    private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

    /**
     * Each action selects one branch of handleIntent; the factory methods and handleIntent must
     * use the same constant, or the intent falls through every branch and does nothing.
     */
    private static final String ACTION_REG = "com.zenrotro.belnevia.action.ACTION_REG";
    private static final String ACTION_UNREG = "com.zenrotro.belnevia.action.ACTION_UNREG";
    private static final String ACTION_SEND_INFO = "com.zenrotro.belnevia.action.SEND_INFO";
    private static final String ACTION_WAKEUP = "com.zenrotro.belnevia.action.WAKEUP";
    private static final String ACTION_SEND = "com.zenrotro.belnevia.action.SEND";
    private static final String ACTION_SEND_IFTTT = "com.zenrotro.belnevia.action.SEND_IFTTT";
    private static final String ACTION_UPLOAD = "com.zenrotro.belnevia.action.UPLOAD";
    private static final String ACTION_CHANGE_IP = "com.zenrotro.belnevia.action.CHANGE_IP";
    private static final String ACTION_DRIVE_DOWNLOAD_APP_FOLDER = "com.zenrotro.belnevia.action.DRIVE_DOWNLOAD_APP_FOLDER";
    private static final String ACTION_DRIVE_DOWNLOAD_PUB_FOLDER = "com.zenrotro.belnevia.action.DRIVE_DOWNLOAD_PUB_FOLDER";
    private static final String ACTION_DRIVE_DELETE_PUB_FOLDER = "com.zenrotro.belnevia.action.DRIVE_DELETE_PUB_FOLDER";
    /**
     * Extra keys are private to this class, so intents should only be built through the static
     * factory methods here.
     */
    private static final String EXTRA_HOST = "com.zenrotro.belnevia.extra.HOST";
    private static final String EXTRA_TARGET = "com.zenrotro.belnevia.extra.TARGET";
    private static final String EXTRA_FILE_ID = "com.zenrotro.belnevia.extra.FILE_ID";
    private static final String EXTRA_FILE_NAME = "com.zenrotro.belnevia.extra.FILE_NAME";
    private static final String EXTRA_LINK = "com.zenrotro.belnevia.extra.LINK";
    private static final String EXTRA_API_KEY = "com.zenrotro.belnevia.extra.API_KEY";
    private static final String EXTRA_TOKEN = "com.zenrotro.belnevia.extra.TOKEN";
    private static final String EXTRA_ACCOUNT = "com.zenrotro.belnevia.extra.ACCOUNT";
    private static final String EXTRA_MESSAGE = "com.zenrotro.belnevia.extra.MESSAGE";
    private static final String EXTRA_EVENT = "com.zenrotro.belnevia.extra.EVENT";
    private static final String ACTION_SEND_SYNC = "com.zenrotro.belnevia.action.SEND_SYNC";
    private static final String EXTRA_VAR1 = "com.zenrotro.belnevia.extra.VAR1";
    private static final String EXTRA_VAR2 = "com.zenrotro.belnevia.extra.VAR2";
    private static final String EXTRA_VAR3 = "com.zenrotro.belnevia.extra.VAR3";
    private static final String EXTRA_SENDER = "com.zenrotro.belnevia.extra.SENDER";
    private static final String EXTRA_IP = "com.zenrotro.belnevia.extra.IP";

    /**
     * The same key also carries the TransferRequest on the intent that startTransferService sends
     * to WifiService or BluetoothService.
     */
    private static final String EXTRA_REQUEST = "com.zenrotro.belnevia.extra.REQUEST";

    /**
     * handleIntent reads a missing send method as 1 and a missing TTL as -1, which
     * sendNotification turns into the 28-day default.
     */
    private static final String EXTRA_SEND_METHOD = "com.zenrotro.belnevia.extra.SEND_METHOD";
    private static final String EXTRA_TTL = "com.zenrotro.belnevia.extra.TTL";

    /**
     * Holds the id, name and "from" property of one matching appDataFolder file, gathered from the
     * whole listing before any file is downloaded or deleted.
     */
    private static class DriveFileEntry {
        String id;
        String name;
        String from;
    }

    /**
     * The string names the IntentService worker thread. The notifier is created here rather than
     * in onCreate, and onCreate starts it.
     */
    public HelperService() {
        super("RegistrationService");
        foregroundHelper = new ForegroundNotifier(this, new ForegroundNotifier.NotificationSpec(R.drawable.ic_wifi_service, R.string.app_name, R.string.running, 1));
    }

    /**
     * Consumed by the ACTION_SEND_SYNC branch of handleIntent, which passes all four extras on to
     * sendSyncRequest.
     */
    public static Intent createSyncIntent(Context context, String target, String apiKey, String fileId, String fileName) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SEND_SYNC);
        intent.putExtra(EXTRA_API_KEY, apiKey);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_TARGET, target);
        return intent;
    }

    /**
     * Sends an upstream cloud message addressed to the account's notification key, marked as a
     * sync message for the named target. It does nothing until registerDevice has stored not_key.
     */
    private void sendSyncMessage(String target) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        FirebaseMessaging fm = FirebaseMessaging.getInstance();

        String notKey = prefs.getString("not_key", "");
        if (notKey.isEmpty())
            return;

        String deviceName = prefs.getString("device_name", getString(R.string.default_name));

        // A random message id and a two-day TTL of 172,800 seconds go with each message.
        RemoteMessage.Builder rmb = new RemoteMessage.Builder(notKey)
                .addData("from_device", deviceName)
                .addData("sync_message", Boolean.TRUE.toString())
                .addData("target_device", target)
                        .setMessageId(UUID.randomUUID().toString())
                        .setTtl((int)TimeUnit.DAYS.toSeconds(2));
        // Send errors are swallowed, so uploadFileToDevice still reports RESULT_OK to the host
        // even if this message never leaves.
        try {
            fm.send(rmb.build());
        } catch (Exception ignore) {
        }
    }

    /**
     * Creates an ACTION_SEND_SYNC intent whose component is HelperService and gives it to
     * CloudListenerService.startServiceCompat to start.
     */
    private void queueSyncRequest(String target, String apiKey, String fileId, String fileName) {
        Intent intent = createSyncIntent(this, target, apiKey, fileId, fileName);

        CloudListenerService.startServiceCompat(this, intent);
    }

    /**
     * Posts one message to the web messaging endpoint for a device that has an API key. Returns
     * true only for a 2xx response; an IOException from the call reaches the caller, and
     * sendNotification turns it into a host failure.
     */
    private boolean sendWebMessage(String msg, Device device, long ttl) throws IOException {
        // 60 s and 20 s timeouts
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(20L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        // Form fields are the device's API key, the TTL in seconds as text, the message and the
        // device's remote name as recipient.
        FormBody.Builder bodyb = new FormBody.Builder();
        bodyb.add("key", device.getApiKey());
        bodyb.add("ttl", Long.toString(ttl));
        bodyb.add("message", msg);
        bodyb.add("to", device.getRemoteName());

        FormBody body = bodyb.build();

        Request.Builder builder = new Request.Builder();
        builder.url("https://messaging-backend.example/sendmessage");
        builder.post(body);
        Request request = builder.build();

        Response response;


        // A blocking call, which is fine on the IntentService worker thread; closing the response
        // frees its connection.
        response = client.newCall(request).execute();
        boolean ret = response.isSuccessful();
        response.close();

        return ret;
    }

    /**
     * The host extra is optional; wakeupDevice skips host results when it is null.
     */
    public static Intent createWakeupIntent(Context context, String target, Intent hostIntent) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_WAKEUP);
        intent.putExtra(EXTRA_TARGET, target);
        if (hostIntent != null)
            intent.putExtra(EXTRA_HOST, hostIntent);
        return intent;
    }

    /**
     * A null token makes registerDevice fetch the messaging token itself, waiting up to 30 seconds
     * for it.
     */
    public static void startRegistration(Context context, Account account, String token) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_REG);
        intent.putExtra(EXTRA_ACCOUNT, account);

        if (token != null)
            intent.putExtra(EXTRA_TOKEN, token);

        // Started through WakeLockReceiver.startServiceCompat, unlike startUnregistration, which
        // uses plain startService.
        WakeLockReceiver.startServiceCompat(context, intent);
    }

    /**
     * Handled by unregisterDevice, whose result is only sent as a local broadcast.
     */
    public static void startUnregistration(Context context) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_UNREG);
        context.startService(intent);
    }

    /**
     * The host intent is always stored, even when null; both upload paths accept a null host.
     */
    public static Intent createUploadIntent(Context context, int sendMethod, TransferRequest request, Intent hostIntent) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_UPLOAD);
        intent.putExtra(EXTRA_SEND_METHOD, sendMethod);
        intent.putExtra(EXTRA_REQUEST, request);
        intent.putExtra(EXTRA_HOST, hostIntent);
        return intent;
    }

    /**
     * Handled by changeDeviceIp, which ignores the request unless both extras are present and the
     * IP passes SaveFragment.isValidIp.
     */
    public static Intent createChangeIpIntent(Context context, String target, String ip) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_CHANGE_IP);
        intent.putExtra(EXTRA_TARGET, target);
        intent.putExtra(EXTRA_IP, ip);
        return intent;
    }
    /**
     * Handled by deleteDrivePubFolder, which deletes the Drive file with this id.
     */
    public static Intent createDriveDeleteIntent(Context context, String fileId) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_DRIVE_DELETE_PUB_FOLDER);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        return intent;
    }

    public static Intent createDriveDownloadAppIntent(Context context) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_DRIVE_DOWNLOAD_APP_FOLDER);
        return intent;
    }

    /**
     * The link is downloaded, stored under fileName and then fileId is reported back to sender.
     */
    public static Intent createDrivePubDownloadIntent(Context context, String link, String fileId, String sender, String fileName) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_DRIVE_DOWNLOAD_PUB_FOLDER);
        intent.putExtra(EXTRA_LINK, link);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        intent.putExtra(EXTRA_SENDER, sender);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        return intent;
    }

    /**
     * Stores a new IP for a known device. Invalid or missing input and an unknown target are
     * ignored without any result, because this action has no host intent.
     */
    private void changeDeviceIp(String target, String ip) {
        if (target == null || target.isEmpty() || ip == null || ip.isEmpty() || !SaveFragment.isValidIp(ip))
            return;

        DeviceDatabase database = BelneVia.fromContext(getApplicationContext()).getDatabase();

        SQLiteDatabase db;
        try {
            // Needs write access, unlike the other lookups, because the device row is updated.
            db = database.getWritableDatabase();
        }
        catch(Exception ignore) {
            return;
        }

        // Database errors are swallowed, and the finally block closes the database whether the
        // update ran or not.
        try {
            Device device = database.getDevice(db, target);
            if (device == null)
                return;
            device.setIp(ip);
            database.updateDevice(db, device);
        }
        catch (Exception ignore) {

        }
        finally {
            database.close();
        }
    }

    /**
     * Needs the last signed-in account granted both Drive scopes; without it nothing is deleted. A
     * failed delete is only printed.
     */
    private void deleteDrivePubFolder(String fileId) {
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);

        if (acct == null || acct.getAccount() == null)
            return;

        // Both the app-data scope and the file scope are needed, the same pair checked by the
        // other Drive paths.
        if (!GoogleSignIn.hasPermissions(acct, DriveClient.driveAppDataScope, DriveClient.driveFileScope))
            return;

        DriveClient driveClient = new DriveClient(this, acct.getAccount().name, acct.getAccount().type);

        try {
            driveClient.deleteFile(fileId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches files that another device left for this one in the hidden app-data space, matching
     * the "to" property written by uploadFileToDevice on the sender against this device's name.
     * Each match is saved locally, deleted from Drive and announced by broadcast.
     */
    private void downloadAppFolderFiles() {
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);

        if (acct == null || acct.getAccount() == null)
            return;

        if (!GoogleSignIn.hasPermissions(acct, DriveClient.driveAppDataScope, DriveClient.driveFileScope))
            return;

        DriveClient driveClient = new DriveClient(this, acct.getAccount().name, acct.getAccount().type);

        try {
            // The query limits results to files in appDataFolder that are not in the trash.
            List<File> files = driveClient.listFiles("'appDataFolder' in parents and trashed = false", "appDataFolder");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            String deviceName = prefs.getString("device_name", getString(R.string.default_name));

            // All matches are collected first, so the download-and-delete loop works on a fixed
            // list.
            ArrayList<DriveFileEntry> entries = new ArrayList<>();

            for (File file : files) {
                Map<String, String> appProperties = file.getAppProperties();
                if (appProperties == null)
                    continue;

                // Matching ignores case, so a device_name of "Pixel" takes a file whose "to" is
                // "pixel". A missing "to" is null, and equalsIgnoreCase(null) is false, so the
                // file is skipped.
                if (!deviceName.equalsIgnoreCase(appProperties.get("to")))
                    continue;

                DriveFileEntry fileEntry = new DriveFileEntry();
                fileEntry.id = file.getId();
                fileEntry.name = file.getName();
                fileEntry.from = appProperties.get("from");

                entries.add(fileEntry);
            }

            for(DriveFileEntry fileEntry : entries) {
                // Save runs before delete, so if saveFile throws, that file stays on Drive and the
                // loop stops for all entries after it.
                driveClient.saveFile(fileEntry.id, fileEntry.name, null);
                driveClient.deleteFile(fileEntry.id);

                // The broadcast carries the saved name and sender inside a pass-through bundle,
                // sent through SharedFileServer's query intent.
                Bundle bundle = new Bundle();
                Intent intent = SharedFileServer.createQueryIntent();
                bundle.putString("com.zenrotro.belnevia.extra.FILE", fileEntry.name);
                bundle.putString("com.zenrotro.belnevia.extra.FROM", fileEntry.from);
                ActivityResults.PassThroughData.attachData(intent, bundle);

                sendBroadcast(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receiving side of a key-based transfer. It downloads the public link into the app's folder
     * under the "defroot" root, replacing any same-named file, broadcasts the new file, then tells
     * the sender through the API that fileId arrived.
     */
    private void downloadPublicDriveFile(String downloadUrl, String fileId, String sender, String downloadName) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(20L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(downloadUrl);
        Request request = builder.build();

        Response response;

        // A network failure ends the download silently; this action has no host intent to report
        // to.
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            return;
        }

        if (response.body() == null)
            return;

        // An error page (an expired or removed link) is not the file.
        if (!response.isSuccessful()) {
            response.close();
            return;
        }

        // An unknown or inaccessible "defroot" root ends the download before any file is created.
        RootManager rootManager = new RootManager(this);

        Root defRoot = rootManager.getRoot("defroot");

        // save the file, and send a broadcast to update the list of saved files
        if (defRoot == null || !defRoot.isAccessible(this))
            return;

        // Only the name and MIME type of this description are used, to find or create the target
        // document.
        FileDescription fd = new FileDescription(new java.io.File(downloadName));

        DocumentFile dir;
        try {
            // The files go into a directory named after the app inside the root; if it can't be
            // reached, the download is dropped.
            dir = DeviceFileTree.getDirectory(defRoot.getDocumentFile(this), getString(R.string.app_name));
        } catch (FlipperException e) {
            return;
        }

        // A same-named file is deleted and created again, so a new download replaces the old one
        // instead of sitting beside it.
        DocumentFile dfile = DeviceFileTree.findFile(dir, fd.getName(), fd.getMimeType());

        if (dfile != null) {
            dfile.delete();

            try {
                dfile = DeviceFileTree.createFile(dir, fd.getMimeType(), fd.getName());
            } catch (FlipperException e) {

                return;
            }
        }
        else {
            try {
                dfile = DeviceFileTree.createFile(dir, fd.getMimeType(), fd.getName());
            } catch (FlipperException e) {
                return;
            }
        }

        // Both streams are closed by try-with-resources. When no output stream is available,
        // docFile's delete() is called and nothing is broadcast.
        try (OutputStream os = getContentResolver().openOutputStream(dfile.getUri());
             InputStream is = response.body().byteStream()) {
            if (os == null) {
                dfile.delete();
                return;
            }

            // Copies in 4096-byte chunks until read() returns -1. A failed copy deletes the partial
            // file, and nothing is broadcast or sent back.
            byte buf[] = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1)
                os.write(buf, 0, len);
        } catch (Exception e) {
            dfile.delete();
            return;
        }

        // The byte stream was closed by try-with-resources; closing the body here releases the
        // response itself.
        if (response.body() != null)
            response.body().close();

        // Reached only after a full copy, so the file list is refreshed only for complete files.
        Bundle bundle = new Bundle();
        Intent intent = SharedFileServer.createQueryIntent();
        bundle.putString("com.zenrotro.belnevia.extra.FILE", downloadName);
        ActivityResults.PassThroughData.attachData(intent, bundle);

        sendBroadcast(intent);

        // Without a stored account from registerDevice, the file is kept but the sender gets no
        // sync response.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String accountName = prefs.getString("account_name", null);
        String accountType = prefs.getString("account_type", null);

        if (accountName == null || accountType == null)
            return;

        // The credential targets the API audience and retries with exponential backoff.
        GoogleAccountCredential credential
                = GoogleAccountCredential.usingAudience(this, ApiConstants.AUDIENCE)
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccount(new Account(accountName, accountType));

        BelneViaApi belneViaApi = new BelneViaApi.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(getString(R.string.app_name))
                .build();

        try {
            // Reports fileId back to the sender; a failure here is ignored, and the saved file is
            // kept.
            belneViaApi.sendSyncResponse(sender, fileId).execute();
        } catch (IOException ignore) {
        }
    }

    /**
     * Cloud path of an upload. It checks the target and file, uploads the file to Drive tagged
     * with "to" and "from" properties, then notifies the target either by a queued sync request
     * (targets with an API key) or by a cloud sync message (others).
     */
    private void uploadFileToDevice(TransferRequest request, Intent hostIntent) {
        DeviceDatabase database = BelneVia.fromContext(getApplicationContext()).getDatabase();

            SQLiteDatabase db;
            try {
                // A database that can't be opened is reported with the exception text as the
                // host's error message.
                db = database.getReadableDatabase();
            }
            catch(Exception e) {
                reportFailure(hostIntent, e.getMessage());
                return;
            }

            Device device;
        // The finally block closes the database even when getDevice throws; that exception then
        // reaches onHandleIntent, which swallows it, so the host gets no result.
        try {
            device = database.getDevice(db, request.getTarget());
        }
        finally {
            database.close();
        }
        
            if (device == null) {
                reportFailure(hostIntent, getString(R.string.no_device_found));
                return;
            }

            // check url valid
        Uri uri = request.getFile().getUri();
        // A request whose file has no URI is reported as a failure with no message.
        if (uri == null) {
            reportFailure(hostIntent, null);
            return;
        }
            RootManager rootManager = new RootManager(HelperService.this);

            // The DocumentFile is resolved through the root that owns the URI, so both SAF and
            // root-based URIs can be read.
            DocumentFile docFile = DocumentFactory.fromUri(HelperService.this, uri, rootManager.getRootForUri(this, uri));

            if (docFile == null || !docFile.canRead()) {
                reportFailure(hostIntent, getString(R.string.file_not_accessible));
                return;
            }

            // Uploads use the Drive account of the last Google sign-in, not the account stored in
            // preferences.
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(HelperService.this);

            // From here on, every exit path calls docFile.delete() for temporary requests before
            // returning. Any new early return needs to do the same.
            if (acct == null || acct.getAccount() == null) {
                if (request.isEncrypted())
                    docFile.delete();
                reportFailure(hostIntent, null);
                return;
            }


            // Both Drive scopes are needed because the target may use either the app-data space or
            // the visible folder.
            if (!GoogleSignIn.hasPermissions(acct, DriveClient.driveAppDataScope, DriveClient.driveFileScope)) {
                if (request.isEncrypted())
                    docFile.delete();
                reportFailure(hostIntent, null);
                return;
            }

            DriveClient driveClient = new DriveClient(HelperService.this, acct.getAccount().name, acct.getAccount().type);

            String parentId;
            boolean isRootFolder = false;
            String spaceToSearch;

        // Targets with an API key use a visible "/BelneVia" folder in the user's Drive, created on
        // first use. Targets without a key use the hidden appDataFolder space. The Drive space and
        // the parent id chosen here must stay paired for the listing and the upload below.
        if (!device.getApiKey().isEmpty()) {
            try {
                // A FileNotFoundException means the folder is missing and is then created in My
                // Drive; any other IOException stops the upload.
                parentId = driveClient.resolvePathToId("/BelneVia");
            } catch (FileNotFoundException e) {
                try {
                    parentId = driveClient.createFolder("BelneVia", "root");
                    // A folder created just now is empty, so the cleanup listing below is skipped.
                    isRootFolder = true;
                } catch (IOException e1) {
                    if (request.isEncrypted())
                        docFile.delete();
                    reportFailure(hostIntent, null);
                    return;
                }
            } catch (IOException ignored) {
                // Lookup errors other than a missing folder end the upload with a failure that
                // carries no message.
                if (request.isEncrypted())
                    docFile.delete();
                reportFailure(hostIntent, null);
                return;
            }

            spaceToSearch = "drive";
        }
        else {
            // Targets without an API key use "appDataFolder" as both the Drive space and the
            // parent id.
            spaceToSearch = parentId = "appDataFolder";
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelperService.this);

        // The sender's own name goes into the "from" property, which the receiver passes on with
        // its broadcast.
        String deviceName = prefs.getString("device_name", getString(R.string.default_name));

            if (!isRootFolder) {

                try {
                    // The query lists non-trashed children of the chosen parent in the matching
                    // space.
                    List<File> files = driveClient.listFiles("'" + parentId + "' in parents and trashed = false", spaceToSearch);

                    // remove files with the same name and files that are too old
                    for (File file : files) {
                        // A file is removed if it has the same name as the upload, or if it is
                        // older than maxFileAgeMillis. For example, one created 3 days ago is
                        // 259,200,000 ms old, which is over 172,800,000, so it is deleted. An
                        // IOException stops the cleanup but not the upload.
                        if (file.getName().equals(docFile.getName()) || System.currentTimeMillis() - file.getCreatedTime().getValue() > maxFileAgeMillis)
                            driveClient.deleteFile(file.getId());
                    }
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                }
            }

            // downloadAppFolderFiles on the receiver matches "to" against its own device_name,
            // ignoring case.
            Map<String, String> properties = new HashMap<>();

            properties.put("to", device.getRemoteName());
            properties.put("from", deviceName);

            String fileId;
            try {
                // The returned Drive id is what the sync request or response refers to later.
                fileId = driveClient.uploadFile(request.getFile(), parentId, false, spaceToSearch, properties);
            } catch (IOException e) {
                if (request.isEncrypted())
                    docFile.delete();
                reportFailure(hostIntent, null);
                return;
            }

            // Temporary copies are removed once Drive holds the file, whether or not the notice
            // that follows succeeds.
            if (request.isEncrypted())
                docFile.delete();

            // Key-based targets are queued on this service as an ACTION_SEND_SYNC intent.
            // Other targets get an upstream sync message through the account group.
            if (!device.getApiKey().isEmpty()) {
                queueSyncRequest(device.getRemoteName(), device.getApiKey(), fileId, docFile.getName());
            } else {
                sendSyncMessage(device.getRemoteName());
            }

            // RESULT_OK means the file is on Drive and the notice was dispatched; a later failure
            // of the sync request doesn't reach the host.
            if (hostIntent != null)
                ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * Local path of an upload. It checks the target and file, writes the target's Bluetooth
     * address or IP into the request, and hands it to BluetoothService or WifiService as a
     * NEW_TRANSFER intent.
     */
    private void startTransferService(TransferRequest request, Intent hostIntent, boolean bluetooth) {
        DeviceDatabase database = BelneVia.fromContext(getApplicationContext()).getDatabase();

        SQLiteDatabase db;
        try {
            db = database.getReadableDatabase();
        }
        catch(Exception e) {
            reportFailure(hostIntent, e.getMessage());
            return;
        }

        Device device;

        try {
            device = database.getDevice(db, request.getTarget());
        }
        finally {
            database.close();
        }
            
        if (device == null) {
            reportFailure(hostIntent, getString(R.string.no_device_found));
            return;
        }

        Uri uri = request.getFile().getUri();
        if (uri == null) {
            reportFailure(hostIntent, null);
            return;
        }
        RootManager rootManager = new RootManager(HelperService.this);

        DocumentFile docFile = DocumentFactory.fromUri(HelperService.this, uri, rootManager.getRootForUri(this, uri));

        if (docFile == null || !docFile.canRead()) {
            reportFailure(hostIntent, getString(R.string.file_not_accessible));
            return;
        }

        // The request's message field carries the destination address to the transfer service.
        request.setMessage(bluetooth ? device.getBtAddress() : device.getIp());

        // The bluetooth flag chooses both the address above and the service, so they always match.
        Intent intent = new Intent(HelperService.this, bluetooth ? BluetoothService.class : WifiService.class);
        intent.setAction("com.zenrotro.belnevia.action.NEW_TRANSFER");
        intent.putExtra(EXTRA_REQUEST, request);
        // For outgoing files the URI goes on the intent as data with a read grant, so the transfer
        // service can open it.
        if (request.isSent()) {
            intent.setData(request.getFile().getUri());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startService(intent);

        ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * Registers this install for group messaging. It needs a network, gets the messaging token
     * when none is given, gets an id token for the account, creates the notification key and
     * stores all of it in preferences. Every outcome is broadcast as ACTION_REG, and the return
     * value tells sendNotification whether to go on.
     */
    private boolean registerDevice(Account account, String regId) {
        // Checked first so a device with no network fails fast instead of waiting on the token
        // calls.
        if (!isNetworkAvailable()) {
            broadcastResult(ACTION_REG, false);
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelperService.this);

        try {
            // A token supplied through startRegistration skips this blocking fetch.
            if (regId == null) {
                Task<String> task = FirebaseMessaging.getInstance().getToken();

                // Blocks the worker thread for up to 30 seconds; a timeout or failure counts as an
                // unsuccessful result.
                TaskResult<String> result = TaskAwaiter.await(task, 30, TimeUnit.SECONDS);

                if (!result.isSuccess() || result.getResult() == null) {
                    Log.d("BelneVia", "impossible to get the reg id");
                    broadcastResult(ACTION_REG, false);
                    return false;
                }

                regId = result.getResult();

                Log.d("BelneVia", "reg id got it");
            }

            String idToken;
            try {
                // Any failure to get the id token ends registration before anything is stored.
                idToken = GoogleAuthUtil.getToken(HelperService.this, account, ApiConstants.TOKEN_SCOPE);
            }
            catch(Exception ignore) {
                broadcastResult(ACTION_REG, false);
                return false;
            }

            // A network or JSON error here reaches the outer catch, so no preference is written
            // and nothing is half registered.
            String notKey = requestNotificationKey(getString(R.string.gcm_defaultSenderId), account.name, regId, idToken);

            // apply() writes to disk later but updates the in-memory preferences at once, so
            // sendNotification can read the new not_key right after this returns.
            prefs.edit()
                    .putString("account_name", account.name)
                    .putString("account_type", account.type)
                    .putString("not_key", notKey)
                    .putString("reg_id", regId)
                    .putString("id_token", idToken).apply();

        } catch (Exception ignore) {
            broadcastResult(ACTION_REG, false);
            return false;
        }

        broadcastResult(ACTION_REG, true);

        return true;
    }

    /**
     * Cloud path for text messages. A null target sends to every device with an API key over the
     * web endpoint and then to the whole group. A target with an API key gets a single web
     * message. Any other target gets a group message addressed to its remote name.
     */
    private void sendNotification(String msg, Intent hostIntent, String target, long ttl) {
        Device device = null;
        DeviceDatabase database = BelneVia.fromContext(getApplicationContext()).getDatabase();
        SQLiteDatabase db;

        try {
            db = database.getReadableDatabase();
        }
        catch(Exception e) {
            reportFailure(hostIntent, e.getMessage());
            return;
        }

        // Web send failures for single devices are ignored here, and execution then falls through
        // to the group send with an empty target.
        if (target == null) {
            List<Device> devices = null;

            try {
                devices = database.getAllDevices(db);
            }
            catch (Exception ignore) {
            }
            finally {
                database.close();
            }

            // If the device list can't be read, only the group send below runs.
            if (devices != null) {
                for (Device currDev : devices) {
                    if (currDev.getApiKey().isEmpty())
                        continue;
                    try {
                        sendWebMessage(msg, currDev, ttl);
                    } catch (IOException ignore) {

                    }
                }
            }
        }
        else {
            try {
                // Lookup errors are swallowed, so they show up to the host as no_device_found.
                device = database.getDevice(db, target);
            } catch (Exception ignore) {

            } finally {
                database.close();
            }

            if (device == null) {
                reportFailure(hostIntent, getString(R.string.no_device_found));
                return;
            }

            // Devices with an API key are served by the web endpoint alone and never reach the
            // group send.
            if (!device.getApiKey().isEmpty()) {
                try {
                    if (!sendWebMessage(msg, device, ttl)) {
                        reportFailure(hostIntent, getString(R.string.send_via_web_error));
                        return;
                    }
                } catch (IOException e) {
                    reportFailure(hostIntent, e.getMessage());
                    return;
                }

                if (hostIntent != null)
                    ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, Activity.RESULT_OK, null);

                return;
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelperService.this);

        // With no notification key stored, the service registers again using the stored account;
        // that also broadcasts ACTION_REG as a side effect.
        String notKey = prefs.getString("not_key", "");
        if (notKey.isEmpty()) {
            String accountName = prefs.getString("account_name", "");
            if (accountName.isEmpty()) {
                reportFailure(hostIntent, getString(R.string.no_account_err));
                return;
            }
            String accountType = prefs.getString("account_type", "");
            // The null token makes registerDevice fetch a new messaging token before it asks for
            // the key.
            if (!registerDevice(new Account(accountName, accountType), null)) {
                reportFailure(hostIntent, getString(R.string.account_registration_err));
                return;
            }
            notKey = prefs.getString("not_key", "");
        }

        String deviceName = prefs.getString("device_name", getString(R.string.default_name));


        // An empty device name is refused because it is sent as the sender's name with the group
        // message.
        if (TextUtils.isEmpty(deviceName)) {
            reportFailure(hostIntent, getString(R.string.device_name_empty));

            return;
        }

        // A negative TTL, as left by a missing EXTRA_TTL, becomes 28 days, which is 2,419,200
        // seconds.
        if (ttl < 0)
            ttl = TimeUnit.DAYS.toSeconds(28);

        // set maximum wait to 1 min
        ExponentialBackOff backoff = new ExponentialBackOff.Builder()
                .setMaxElapsedTimeMillis((int)TimeUnit.MINUTES.toMillis(1))
                .build();

        // The stored account can be missing even when not_key exists, and then the send fails with
        // no_account_err.
        String accountName = prefs.getString("account_name", null);
        String accountType = prefs.getString("account_type", null);

        if (accountName == null || accountType == null) {
            reportFailure(hostIntent, getString(R.string.no_account_err));
            return;
        }

        // The short backoff above caps retries at 60,000 ms, so a failing send gives up after
        // about a minute.
        GoogleAccountCredential credential
                = GoogleAccountCredential.usingAudience(this, ApiConstants.AUDIENCE)
                .setBackOff(backoff)
                .setSelectedAccount(new Account(accountName, accountType));

        BelneViaApi belneViaApi = new BelneViaApi.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(getString(R.string.app_name))
                .build();

        try {
            // Arguments are the group key, this device's name, the target's remote name ("" for
            // everyone), the message and the TTL as text.
            if (device != null)
                belneViaApi.sendToGroup(notKey, deviceName, device.getRemoteName(), msg, Long.toString(ttl)).execute();
            else
                belneViaApi.sendToGroup(notKey, deviceName, "", msg, Long.toString(ttl)).execute();
        } catch (IOException e) {
            reportFailure(hostIntent, e.getMessage());
            return;
        }

        if (hostIntent != null)
            ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * Fires an IFTTT webhook event using the key stored in preferences; with no key nothing is
     * sent. The response is closed and its result is never checked.
     */
    private void triggerIfttt(String event, String var1, String var2, String var3) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelperService.this);

        String iftttKey = prefs.getString("ifttt_key", "");
        if (iftttKey.isEmpty())
            return;


        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(20L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        String url;
        try {
            // Event and key are URL-encoded into the path, so an event named "door open" becomes
            // "door+open".
            url = "https://maker.ifttt.com/trigger/" + URLEncoder.encode(event, "UTF-8");
            url += "/with/key/" + URLEncoder.encode(iftttKey, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return;
        }

        RequestBody bodyb = null;

        // A JSON body is sent only when at least one variable is set; a request with no body is
        // sent by OkHttp as a GET.
        if (var1 != null || var2 != null || var3 != null) {

            JSONObject object = new JSONObject();
            try {
                // org.json's put with a null value removes the key, so unset variables are left
                // out of the body rather than sent as null.
                object.put("value1", var1);
                object.put("value2", var2);
                object.put("value3", var3);
            } catch (JSONException ignore) {
            }

            bodyb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("Content-Type", "application/json");
        if (bodyb != null)
            builder.post(bodyb);

        Request request = builder.build();

        Response response;

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            return;
        }

        if (response.body() != null)
            response.body().close();
    }

    /**
     * Sends this device's name and current IP over a TCP connection to the target's stored IP on
     * port 9878. Any failure ends it silently, since the action has no host intent.
     */
    private void sendInfoToDevice(String target) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelperService.this);

        String deviceName = prefs.getString("device_name", getString(R.string.default_name));

        if (target == null || target.isEmpty())
            return;

        DeviceDatabase database = BelneVia.fromContext(getApplicationContext()).getDatabase();
        SQLiteDatabase db;

        try {
            db = database.getReadableDatabase();
        }
        catch(Exception e) {
            return;
        }

        Device device;
        try {
            device = database.getDevice(db, target);
        }
        finally {
            database.close();
        }

        if (device == null)
            return;

        Socket socket;
        DataOutputStream oss;
        try {
            // A failed connection ends the call before the local address is looked up.
            socket = new Socket(device.getIp(), 9878);

            oss = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            return;
        }

        // get the ip
        WifiNetworkHelper helper = new WifiNetworkHelper(HelperService.this);

        String ip = helper.getIpAddress();
        if (ip.equals("0.0.0.0")) {
            try {
                socket.close();
            } catch (IOException e) {
                // do nothing
            }
            return;
        }

        try {
            // Each writeUTF writes a two-byte length and then the modified UTF-8 bytes, so the
            // receiver must read two strings in the order name then IP.
            oss.writeUTF(deviceName);
            oss.writeUTF(ip);
        } catch (IOException e) {
            // nothing can be done
        }
        finally {
            try {
                oss.close();
                socket.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Local path for text messages. It builds a JSON payload with the message, this device's name
     * and the target's remote name, and sends it directly over Bluetooth or Wi-Fi to the address
     * stored for the target.
     */
    private void sendTextMessage(String msg, Intent hostIntent, String target, boolean bluetooth) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelperService.this);

        String deviceName = prefs.getString("device_name", getString(R.string.default_name));

        // A null target fails at once: the local path has no broadcast mode, unlike
        // sendNotification.
        if (target == null) {
            reportFailure(hostIntent, getString(R.string.no_device_found));
            return;
        }

        DeviceDatabase db = BelneVia.fromContext(getApplicationContext()).getDatabase();
        SQLiteDatabase sqliteDb;
        try {
            sqliteDb = db.getReadableDatabase();
        }
        catch(Exception e) {
            reportFailure(hostIntent, e.getMessage());
            return;
        }

        Device device;
        try {
            device = db.getDevice(sqliteDb, target);
        }
        finally {
            db.close();
        }
            
        if (device == null) {
            reportFailure(hostIntent, getString(R.string.no_device_found));
            return;
        }

        try {
            // Both senders get the same JSON text; only the address field differs.
            JSONObject object = new JSONObject();
            object.put("user_message", msg);
            object.put("from_device", deviceName);
            object.put("target_device", device.getRemoteName());
            if (bluetooth) {
                BluetoothSender bluetoothSender = new BluetoothSender(this);
                bluetoothSender.sendMessage(object.toString(), device.getBtAddress());
            }
            else {
                WifiSender.sendMessage(object.toString(), device.getIp());
            }
        }
        catch (IOException | JSONException e) {
            reportFailure(hostIntent, e.toString());
            return;
        }

        if (hostIntent != null)
            ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * Makes the uploaded Drive file public and asks the API to send its link to the target, in up
     * to three tries. Missing account data or a missing argument ends it silently.
     */
    private void sendSyncRequest(String target, String apiKey, String fileId, String fileName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HelperService.this);

        String accountName = prefs.getString("account_name", null);
        String accountType = prefs.getString("account_type", null);

        // The account comes from preferences set by registerDevice, not from the Drive sign-in
        // that uploadFileToDevice used.
        if (accountName == null || accountType == null || fileId == null || apiKey == null || target == null || fileName == null)
            return;
        // call the API
        GoogleAccountCredential credential
                = GoogleAccountCredential.usingAudience(this, ApiConstants.AUDIENCE)
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccount(new Account(accountName, accountType));

        BelneViaApi belneViaApi = new BelneViaApi.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(getString(R.string.app_name))
                .build();

        DriveClient driveClient = new DriveClient(this, accountName, accountType);

        File publicFile;
        try {
            // The file's web content link only exists after it is made public; a failure or null
            // result stops before any API call.
            publicFile = driveClient.makePublic(fileId, true);
        } catch (IOException e) {
            return;
        }

        if (publicFile == null)
            return;

        // make 3 attempts
        for (int i = 0; i < 3; i++) {
            // result codes 0 and 3 are retried, any other one stops
            try {
                // An IOException uses one of the three tries just like a retried result code;
                // after the third try the method ends without any report.
                SendResult result = belneViaApi.sendSync(apiKey, target, publicFile.getWebContentLink(), fileId, fileName).execute();
                if (result.getResult() != 0 && result.getResult() != 3)
                    return;
            } catch (IOException e) {
                Log.d("BelneVia", "sendSync result exc " + e.getMessage());
                // ignore and try again
            }
        }
    }

    /**
     * Sends a Wake-on-LAN packet to a stored device. Result code 2, the failure code this class
     * uses, goes back when the target is missing or unknown, has no usable MAC, or the send fails.
     */
    private void wakeupDevice(String target, Intent hostIntent) {
        // A missing target gets a failure with no message, sent directly without going through
        // reportFailure.
        if (target == null || target.isEmpty()) {
            if (hostIntent != null) {
                ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, 2, null);
            }
            return;
        }

        DeviceDatabase database = BelneVia.fromContext(getApplicationContext()).getDatabase();
        SQLiteDatabase db;

        try {
            db = database.getReadableDatabase();
        }
        catch(Exception e) {
            reportFailure(hostIntent, e.getMessage());
            return;
        }

        Device device;
        try {
            device = database.getDevice(db, target);
        }
        finally {
            database.close();
        }
        // These failures build the %errmsg bundle by hand, which matches what reportFailure sends.
        if (device == null) {
            if (hostIntent != null) {
                Bundle bundle = new Bundle();
                bundle.putString("%errmsg", getString(R.string.no_device_found));
                ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, 2, bundle);
            }
            return;
        }

        // An empty MAC, or one equal to the literal compared here, can't be woken.
        if (device.getMac().isEmpty() || device.getMac().equals("zz:zz:zz:zz:zz:zz")) {
            if (hostIntent != null) {
                Bundle bundle = new Bundle();
                bundle.putString("%errmsg", getString(R.string.no_mac_address));
                ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, 2, bundle);
            }
            return;
        }

        WifiNetworkHelper helper = new WifiNetworkHelper(HelperService.this);
        boolean result;

        try {
            // IP, MAC, port and password all come from the stored device row; a false result is
            // reported as address_not_found_err.
            result = helper.sendWakeOnLan(device.getIp(), device.getMac(), device.getWolPort(), device.getWolPassword());
        } catch (Exception e) {
            reportFailure(hostIntent, e.getMessage());
            return;
        }
        if (!result) {
            reportFailure(hostIntent, getString(R.string.address_not_found_err));
            return;
        }
        ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, Activity.RESULT_OK, null);
    }

    /**
     * Removes this install from the notification group and clears the stored registration. The
     * outcome is broadcast as ACTION_UNREG.
     */
    private void unregisterDevice() {
        if (!isNetworkAvailable()) {
            broadcastResult(ACTION_UNREG, false);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String regId = prefs.getString("reg_id", "");
        String idToken = prefs.getString("id_token", "");
        String accountName = prefs.getString("account_name", "");
        String accountType = prefs.getString("account_type", "");
        String fcmGroup = prefs.getString("not_key", "");

        // Only transport or JSON errors count as failure; removeNotificationKey never checks the
        // HTTP status. On failure no preference is cleared.
        try {
            removeNotificationKey(getString(R.string.gcm_defaultSenderId), accountName, regId, idToken);
        } catch (IOException | JSONException ignore) {
            broadcastResult(ACTION_UNREG, false);
            return;
        }

        // The editor is prepared now, but apply() comes only after the optional job is scheduled.
        SharedPreferences.Editor editor = prefs.edit()
                .remove("reg_id")
                .remove("not_key")
                .remove("id_token")
                .remove("account_name")
                .remove("account_type");
        boolean notSync = prefs.getBoolean("not_sync", false);


        // When not_sync is on, a one-off job gets the old account type, name and group key; they
        // come from locals read before the keys were removed.
        if (notSync) {
            PersistableBundle extra = new PersistableBundle();
            extra.putString("com.zenrotro.taskernow.extra.TYPE", accountType);
            extra.putString("com.zenrotro.taskernow.extra.NAME", accountName);
            extra.putString("com.zenrotro.taskernow.extra.TOKEN", fcmGroup);
            BuiltInScheduledService.scheduleOneOff(this, extra, "2");
        }
        editor.apply();

        broadcastResult(ACTION_UNREG, true);
    }

    /**
     * Counts the network as available if any mobile network exists, whatever its state, or any
     * Wi-Fi network is connected or connecting. With only a disconnected Wi-Fi network it returns
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as online, so callers still try.
        if (connectivityManager == null)
            return true;

        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if (info == null)
                continue;
            if (info.getType() == ConnectivityManager.TYPE_MOBILE || (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting()))
                return true;
        }
        return false;
    }

    /**
     * Sends result code 2 to the host, with the message under "%errmsg" when one is given. A null
     * host intent makes this a no-op.
     */
    private void reportFailure(Intent hostIntent, String msg) {
        if (hostIntent == null)
            return;
        if (msg != null) {
            Bundle bundle = new Bundle();
            bundle.putString("%errmsg", msg);
            ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, 2, bundle);
        }
        else {
            ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, 2, null);
        }
    }

    /**
     * Empty or null variables are left out, so triggerIfttt reads them back as null and omits them
     * from the JSON body.
     */
    public static Intent createIftttIntent(Context context, String eventName, String var1, String var2, String var3) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SEND_IFTTT);
        intent.putExtra(EXTRA_EVENT, eventName);
        if (var1 != null && !var1.isEmpty())
            intent.putExtra(EXTRA_VAR1, var1);
        if (var2 != null && !var2.isEmpty())
            intent.putExtra(EXTRA_VAR2, var2);
        if (var3 != null && !var3.isEmpty())
            intent.putExtra(EXTRA_VAR3, var3);
        return intent;
    }

    public static Intent createSendInfoIntent(Context context, String target) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SEND_INFO);
        intent.putExtra(EXTRA_TARGET, target);
        return intent;
    }

    /**
     * Builds an ACTION_SEND intent. The target is only stored when non-empty, and a missing target
     * means broadcast on the cloud path but no_device_found on the local path.
     */
    public static Intent createSendIntent(Context context, int sendMethod, String msg, Intent hostIntent, String target, long ttl) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_MESSAGE, msg);
        intent.putExtra(EXTRA_SEND_METHOD, sendMethod);
        if (hostIntent != null)
            intent.putExtra(EXTRA_HOST, hostIntent);
        if (target != null && !target.isEmpty())
            intent.putExtra(EXTRA_TARGET, target);
        // A TTL outside 0 to 2,419,200 seconds is dropped. For example, 3,000,000 is dropped,
        // handleIntent reads -1, and sendNotification uses 28 days.
        if (ttl >= 0 && ttl <= TimeUnit.DAYS.toSeconds(28))
            intent.putExtra(EXTRA_TTL, ttl);
        return intent;
    }
    /**
     * Listeners tell the outcome apart by the action, ACTION_REG or ACTION_UNREG, and the boolean
     * "com.zenrotro.belnevia.extra.RESULT".
     */
    private void broadcastResult(String action, boolean result) {
        Intent intent = new Intent(action);
        intent.putExtra("com.zenrotro.belnevia.extra.RESULT", result);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(HelperService.this).sendBroadcast(intent);
    }

    /**
     * Calls one worker per action, matched by string equality. The SEND_INFO, WAKEUP, CHANGE_IP,
     * SEND_IFTTT, UPLOAD and SEND branches release the WakeLockReceiver lock before any check that
     * can return early. The work itself stays covered by this service's own wake lock.
     */
    private void handleIntent(Intent intent) {

        if (ACTION_REG.equals(intent.getAction())) {
            Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
            String token = intent.getStringExtra(EXTRA_TOKEN);
            registerDevice(account, token);
        }
        else if (ACTION_SEND_INFO.equals(intent.getAction())) {
            WakeLockReceiver.releaseWakeLock(intent);
            String target = intent.getStringExtra(EXTRA_TARGET);
            // Info is sent only while WifiService runs, since the message carries this device's
            // Wi-Fi IP.
            if (!isNetworkAvailable() || !WifiService.isRunning())
                return;
            sendInfoToDevice(target);
        }
        else if (ACTION_WAKEUP.equals(intent.getAction())) {
            WakeLockReceiver.releaseWakeLock(intent);
            String target = intent.getStringExtra(EXTRA_TARGET);
            Intent hostIntent = intent.getParcelableExtra(EXTRA_HOST);
            if (!isNetworkAvailable())
                return;
            wakeupDevice(target, hostIntent);
        }
        else if (ACTION_CHANGE_IP.equals(intent.getAction())) {
            WakeLockReceiver.releaseWakeLock(intent);
            String target = intent.getStringExtra(EXTRA_TARGET);
            String ip = intent.getStringExtra(EXTRA_IP);
            changeDeviceIp(target, ip);
        }
        else if (ACTION_SEND_IFTTT.equals(intent.getAction())) {
            WakeLockReceiver.releaseWakeLock(intent);
            String event = intent.getStringExtra(EXTRA_EVENT);
            String var1 = intent.getStringExtra(EXTRA_VAR1);
            String var2 = intent.getStringExtra(EXTRA_VAR2);
            String var3 = intent.getStringExtra(EXTRA_VAR3);

            if (!isNetworkAvailable() || !serviceGate.isBackgroundDataAllowed())
                return;

            triggerIfttt(event, var1, var2, var3);
        }
        else if (ACTION_UNREG.equals(intent.getAction())) {
            unregisterDevice();
        }
        else if (ACTION_UPLOAD.equals(intent.getAction())) {
            WakeLockReceiver.releaseWakeLock(intent);
            TransferRequest request = intent.getParcelableExtra(EXTRA_REQUEST);
            Intent hostIntent = intent.getParcelableExtra(EXTRA_HOST);
            int sendMethod = intent.getIntExtra(EXTRA_SEND_METHOD, 1);
            // check if we have to use a cloud provider
            if (sendMethod == 4 || (sendMethod == 1 && !WifiService.isRunning()) || (sendMethod == 5 && !BluetoothService.isRunning())) {

                // With no network or no background-data permission, the upload is dropped and the
                // host gets no result.
                if (!isNetworkAvailable())
                    return;

                if (serviceGate.isBackgroundDataAllowed())
                    uploadFileToDevice(request, hostIntent);
            } else {
                // hand the transfer to the local wifi or bluetooth service
                if (sendMethod != 6 && sendMethod != 5) {
                    // Methods 5 and 6 use Bluetooth and all other local methods use Wi-Fi. Only 5
                    // is checked against BluetoothService.isRunning, so method 6 goes local even
                    // when that service is stopped.
                    startTransferService(request, hostIntent, false);
                } else {
                    startTransferService(request, hostIntent, true);
                }
            }
        }
        else if (ACTION_DRIVE_DOWNLOAD_APP_FOLDER.equals(intent.getAction())) {
            if (!isNetworkAvailable() || !serviceGate.isBackgroundDataAllowed())
                return;

            downloadAppFolderFiles();
        }
        else if (ACTION_DRIVE_DELETE_PUB_FOLDER.equals(intent.getAction())) {
            if (!isNetworkAvailable() || !serviceGate.isBackgroundDataAllowed())
                return;

            deleteDrivePubFolder(intent.getStringExtra(EXTRA_FILE_ID));
        }
        else if (ACTION_DRIVE_DOWNLOAD_PUB_FOLDER.equals(intent.getAction())) {
            if (!isNetworkAvailable() || !serviceGate.isBackgroundDataAllowed())
                return;
            downloadPublicDriveFile(intent.getStringExtra(EXTRA_LINK), intent.getStringExtra(EXTRA_FILE_ID), intent.getStringExtra(EXTRA_SENDER), intent.getStringExtra(EXTRA_FILE_NAME));
        } else if (ACTION_SEND.equals(intent.getAction())) {
            WakeLockReceiver.releaseWakeLock(intent);
            String msg = intent.getStringExtra(EXTRA_MESSAGE);
            Intent hostIntent = intent.getParcelableExtra(EXTRA_HOST);
            String target = intent.getStringExtra(EXTRA_TARGET);
            // A missing TTL reads as -1, which sendNotification turns into 28 days.
            long ttl = intent.getLongExtra(EXTRA_TTL,-1);
            int sendMethod = intent.getIntExtra(EXTRA_SEND_METHOD, 1);

            // The message stays local unless the method is 3, or 1 without WifiService, or 5
            // without BluetoothService. For example, method 4 fails all three checks and goes over
            // Wi-Fi here, while an upload with method 4 goes to the cloud.
            if (sendMethod != 3 && (sendMethod != 1 || WifiService.isRunning()) && (sendMethod != 5 || BluetoothService.isRunning())) {
                if (sendMethod != 6 && sendMethod != 5) {
                    // send via wifi
                    sendTextMessage(msg, hostIntent, target, false);
                }
                else {
                    sendTextMessage(msg, hostIntent, target, true);
                }
            }
            else {
                // Try via FCM
                if (!isNetworkAvailable()) {
                    reportFailure(hostIntent, getString(R.string.device_offline_err));
                    return;
                }

                // Unlike the missing network case just above, refused background data ends the
                // send without any host result.
                if (!serviceGate.isBackgroundDataAllowed())
                    return;

                // check Google Play services are available
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
                // Without Play services the user sees the system's error notification and the host
                // gets a plain failure.
                if (code == ConnectionResult.SUCCESS) {
                    sendNotification(msg, hostIntent, target, ttl);
                } else {
                    GoogleApiAvailability.getInstance().showErrorNotification(this, code);
                    if (hostIntent != null)
                        ActivityResults.ResultSender.sendResult(HelperService.this, hostIntent, 2, null);
                }
            }
        }
        else if (ACTION_SEND_SYNC.equals(intent.getAction())) {
            String apiKey = intent.getStringExtra(EXTRA_API_KEY);
            String fileId = intent.getStringExtra(EXTRA_FILE_ID);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            String target = intent.getStringExtra(EXTRA_TARGET);

            sendSyncRequest(target, apiKey, fileId, fileName);
        }
    }

    /**
     * Asks the messaging group endpoint to remove this registration id from the group named after
     * the account. The response body is closed unread.
     */
    public void removeNotificationKey(String senderId, String accountName, String regId, String idToken) throws IOException, JSONException {

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(20L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        // create the json fragment for the notification key removal
        JSONObject object = new JSONObject();
        // The remove request uses the same fields as requestNotificationKey; only the operation
        // differs.
        object.put("operation", "remove");
        object.put("notification_key_name", accountName);
        object.put("registration_ids", new JSONArray(Collections.singletonList(regId)));
        object.put("id_token", idToken);

        RequestBody bodyb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());

        Request.Builder requestB = new Request.Builder();
        requestB.url("https://fcm.googleapis.com/fcm/googlenotification");
        requestB.addHeader("project_id", senderId);
        requestB.addHeader("Content-Type", "application/json");
        requestB.addHeader("Accept", "application/json");
        requestB.post(bodyb);

        Request request = requestB.build();

        Response response;

        // HTTP error statuses don't throw; only transport failures come out of here as
        // IOException.
        response = client.newCall(request).execute();

        if (response.body() != null)
            response.body().close();
    }

    /**
     * Asks the messaging group endpoint to add this registration id to the group named after the
     * account and returns the notification key from the JSON reply. An error reply without that
     * field throws JSONException.
     */
    public String requestNotificationKey(String senderId, String accountName, String regId, String idToken) throws IOException, JSONException {

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(20L, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        // create the json fragment for the notification key creation
        JSONObject object = new JSONObject();
        object.put("operation", "add");
        object.put("notification_key_name", accountName);
        object.put("registration_ids", new JSONArray(Collections.singletonList(regId)));
        object.put("id_token", idToken);

        Log.d("BelneVia", "notification key name " + accountName);

        RequestBody bodyb = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString());

        Request.Builder requestB = new Request.Builder();
        requestB.url("https://fcm.googleapis.com/fcm/googlenotification");
        requestB.addHeader("project_id", senderId);
        requestB.addHeader("Content-Type", "application/json");
        requestB.addHeader("Accept", "application/json");
        requestB.post(bodyb);

        Request request = requestB.build();

        Response response;

        response = client.newCall(request).execute();

        // A reply with no body counts as an I/O failure, so registerDevice stores nothing.
        if (response.body() == null)
            throw new IOException();

        // get the notification key from the response
        InputStream responseStream = response.body().byteStream();
        // The delimiter "\\A" matches only at the start of input, so next() returns the whole body
        // as one string. An empty body throws NoSuchElementException, which registerDevice's
        // catch-all also handles.
        String theString = new Scanner(responseStream, "UTF-8").useDelimiter("\\A").next();

        JSONObject rj = new JSONObject(theString);

        response.body().close();

        // getString throws when the key is missing or null, so a stored not_key always comes from
        // a reply that has one.
        return rj.getString("notification_key");
    }

    /**
     * Runs before the first intent: it starts the foreground notification, creates the wake lock
     * and the background-data gate, and asks for intent redelivery.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        foregroundHelper.startForegroundNotification();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belnevia:RegistrationService");
        // Without reference counting, the single release in onHandleIntent always drops the lock,
        // even if acquire ran more than once.
        wakeLock.setReferenceCounted(false);

        serviceGate = new BackgroundDataChecker(this);

        // If the process dies during onHandleIntent, the platform restarts the service and
        // delivers the most recent intent again, so handlers may run twice for it.
        setIntentRedelivery(true);
    }

    /**
     * The foreground notification is removed once the queue is empty and the service stops.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        foregroundHelper.stopForegroundNotification();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Acquired without a timeout; the finally block is what releases it.
        wakeLock.acquire();

        try {
            // Exceptions are swallowed so one failing intent can't stop the ones queued behind it;
            // hosts of such intents get no result.
            handleIntent(intent);
        }
        catch (Exception ignored) {}
        finally {
            wakeLock.release();
        }
    }
}
