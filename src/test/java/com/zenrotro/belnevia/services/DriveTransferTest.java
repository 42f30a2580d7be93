/*
 * Drives HelperService's Drive actions by calling onHandleIntent directly on a service created in
 * setUp, so each action finishes on the test thread before the assertions run. setUp starts an
 * HTTP server on a free loopback port that logs each request line and answers every path with
 * CONTENT. It also registers a temporary folder as the "defroot" root through RootManager and
 * installs a LoopbackGuard, whose refused list the tests expect to stay empty. tearDown stops the
 * server and closes the guard, so every test gets its own port and folder. Results are read from
 * the file tree, the request log, broadcasts and notifications.
 */
package com.zenrotro.belnevia.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.zenrotro.belnevia.LoopbackGuard;
import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.ui.AuthorizationActivity;
import com.zenrotro.belnevia.ui.QueryFileReceived;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.RootManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 17: Drive transfers through HelperService. Upload, app-folder download and delete end at the
 * Google sign-in check; the public download fetches its link from a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveTransferTest {
    /**
     * The body the server sends for every path; tests compare downloaded bytes with it, and its
     * length sets the promised Content-Length.
     */
    private static final byte[] CONTENT = "fresh bytes".getBytes(StandardCharsets.UTF_8);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler adds to it on the server's own dispatch thread
     * while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private LoopbackGuard guard;
    private HttpServer server;
    private HelperService service;
    private File root;

    @Before
    public void setUp() throws Exception {
        guard = new LoopbackGuard();
        // Port 0 lets the system pick a free port, which publicDownload reads back; binding to
        // loopback keeps the server off the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context matches any path that no longer-prefix context claims, so the "/cut" and
        // "/gone" contexts added later take over their own paths.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, CONTENT.length);
            exchange.getResponseBody().write(CONTENT);
            // Closing the exchange ends the response; without it the client would keep waiting for
            // more.
            exchange.close();
        });
        server.start();
        root = tmp.newFolder("defroot");
        // saveRoot only needs some activity and an intent whose data is the folder URI; downloads
        // land in an app-named folder under this root.
        new RootManager(app).saveRoot(Robolectric.buildActivity(Activity.class).get(), "defroot",
                new Intent().setData(Uri.fromFile(root)));
        service = Robolectric.buildService(HelperService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        guard.close();
    }

    private Intent publicDownload() {
        // The last argument is the name the file is saved under, as the first test checks.
        return HelperService.createDrivePubDownloadIntent(app,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/uc?id=f9", "f9", "key7", "report.bin");
    }

    @Test
    public void publicDownload_landsInAppFolder_replacingStaleCopy() throws Exception {
        File appFolder = new File(root, app.getString(R.string.app_name));
        assertTrue(appFolder.mkdir());
        // The stale copy is longer than CONTENT, so a write that did not truncate would leave
        // trailing bytes and fail the byte comparison below.
        Files.write(new File(appFolder, "report.bin").toPath(), "a stale copy, longer than the new one".getBytes());

        service.onHandleIntent(publicDownload());

        // Exactly one GET shows the link was fetched once, with no retry.
        assertEquals(Collections.singletonList("GET /uc?id=f9"), requests);
        // The stale copy is replaced by the new file under its own name.
        assertArrayEquals(new String[]{"report.bin"}, appFolder.list());
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(appFolder, "report.bin").toPath()));
        // The root holds only the app folder, so no temporary file is left beside it.
        assertArrayEquals(new String[]{appFolder.getName()}, root.list());
        // The first broadcast is the plugin host's query request, naming QueryFileReceived and
        // passing the file name through in its pass-through bundle.
        Intent query = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY", query.getAction());
        assertEquals(QueryFileReceived.class.getName(), query.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        assertEquals("report.bin", query.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA")
                .getString("com.zenrotro.belnevia.extra.FILE"));
        // No saved account: the sender is not told, so nothing goes to the backend.
        assertTrue(guard.refused.isEmpty());
    }

    @Test
    public void publicDownload_cutShortOrErrorPage_isNeitherKeptNorAnnounced() {
        server.createContext("/cut", exchange -> {
            // Content-Length promises twice CONTENT's length but only CONTENT is written, so the
            // client hits end of stream early.
            exchange.sendResponseHeaders(200, CONTENT.length * 2);
            exchange.getResponseBody().write(CONTENT);
            exchange.close(); // the connection drops before the promised length
        });
        server.createContext("/gone", exchange -> {
            // A 404 whose body looks like a normal file, so only the status code can reveal the
            // failure.
            exchange.sendResponseHeaders(404, CONTENT.length);
            exchange.getResponseBody().write(CONTENT);
            exchange.close();
        });
        for (String path : new String[]{"/cut", "/gone"})
            service.onHandleIntent(HelperService.createDrivePubDownloadIntent(app,
                    "http://127.0.0.1:" + server.getAddress().getPort() + path, "f9", "key7", "report.bin"));

        // list() returns an empty array rather than null, so the app folder is created but each
        // failed download leaves no file in it.
        assertArrayEquals(new String[0], new File(root, app.getString(R.string.app_name)).list());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void publicDownload_needsBackgroundDataAndNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With background data restricted, the shadow reports the active network as metered, which
        // the next line confirms.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertTrue(cm.isActiveNetworkMetered());
        service.onHandleIntent(publicDownload());
        // Instead of downloading, the run posts notification 2.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));

        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        // Background data is allowed again, but with no network the second run must also stop
        // before any request.
        shadowOf(cm).clearAllNetworks();
        service.onHandleIntent(publicDownload());

        assertEquals(Collections.emptyList(), requests);
        // Neither run created even the app folder under the root.
        assertArrayEquals(new String[0], root.list());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void upload_viaCloud_stopsAtSignInCheck() throws Exception {
        // The device goes into the same DeviceDatabase the service reads, so the "Laptop" target
        // can be found by name.
        DeviceDatabase database = BelneVia.fromContext(app).getDatabase();
        Device laptop = new Device();
        laptop.setName("Laptop");
        laptop.setIp("127.0.0.1");
        laptop.setApiKey("key7");
        laptop.setRemoteName("laptop");
        SQLiteDatabase db = database.getWritableDatabase();
        assertEquals(DeviceDatabase.SaveResult.SUCCESS, database.insertDevice(db, laptop));
        // Closing the helper lets the service open its own connection to the stored row.
        database.close();
        File photo = new File(root, "photo.jpg");
        Files.write(photo.toPath(), CONTENT);
        // The completion intent travels as an intent-scheme URI string; the service broadcasts it
        // back with a result once each upload ends.
        Intent host = new Intent().putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                new Intent("test.DONE").toUri(Intent.URI_INTENT_SCHEME));

        // "Laptop" matches the stored device and "Nobody" matches none, so the two runs take
        // different failure paths.
        for (String target : new String[]{"Laptop", "Nobody"}) {
            TransferRequest request = new TransferRequest();
            request.setTarget(target);
            request.setFile(new FileDescription(photo));
            service.onHandleIntent(HelperService.createUploadIntent(app, 4, request, host));
        }

        List<Intent> done = shadowOf(app).getBroadcastIntents();
        assertEquals(2, done.size());
        // The first run reports result code 2 and no variables bundle.
        assertEquals(2, done.get(0).getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
        assertNull(done.get(0).getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES"));
        Bundle noDevice = done.get(1).getBundleExtra("net.dinglisch.android.tasker.extras.VARIABLES");
        // The unknown target reports the no_device_found text under %errmsg.
        assertEquals(app.getString(R.string.no_device_found), noDevice.getString("%errmsg"));
        // The source file is kept after both failed uploads.
        assertTrue(photo.exists());
        assertTrue(guard.refused.isEmpty());
    }

    @Test
    public void appFolderDownloadAndDelete_stopAtSignInCheck() {
        // Neither the app-folder download nor the delete sends a broadcast or writes a file, and
        // both stop before any refused connection.
        service.onHandleIntent(HelperService.createDriveDownloadAppIntent(app));
        service.onHandleIntent(HelperService.createDriveDeleteIntent(app, "f1"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertArrayEquals(new String[0], root.list());
        assertTrue(guard.refused.isEmpty());
    }

    @Test
    public void authorizationActivity_forAuthError_stopsAtPlayServicesCheck() {
        Intent recover = new Intent("test.RECOVER_AUTH");
        // The recover intent under the INTENT_RES extra is what the activity would start to
        // resolve an auth error.
        Activity activity = Robolectric.buildActivity(AuthorizationActivity.class,
                new Intent().putExtra("com.zenrotro.mailtask.extra.INTENT_RES", recover)).setup().get();
        // Idling the main looper runs the work the activity posted during setup.
        shadowOf(getMainLooper()).idle();
        // The recover intent is never started; a Play services dialog is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Dialog playServices = ShadowDialog.getLatestDialog();
        assertTrue(playServices.isShowing());
        playServices.cancel();
        // After the dialog is cancelled, idling lets the cancel handler run, and that handler
        // finishes the activity.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
