package com.zenrotro.belnevia.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.bluetooth.BluetoothService;
import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.services.HelperService;
import com.zenrotro.belnevia.services.HelperServiceDriver;
import com.zenrotro.belnevia.ui.FireBtService;
import com.zenrotro.belnevia.ui.FireChangeIpActivity;
import com.zenrotro.belnevia.ui.FireForceConnect;
import com.zenrotro.belnevia.ui.FireSendFile;
import com.zenrotro.belnevia.ui.FireSendIfttt;
import com.zenrotro.belnevia.ui.FireSendInfo;
import com.zenrotro.belnevia.ui.FireSendMsg;
import com.zenrotro.belnevia.ui.FireWakeOnLan;
import com.zenrotro.belnevia.ui.FireWifiService;
import com.zenrotro.belnevia.wifi.WifiService;

import belnevia.command.BtServiceCommand;
import belnevia.command.ChangeIpCommand;
import belnevia.command.ForceConnectCommand;
import belnevia.command.SendFileCommand;
import belnevia.command.SendIftttCommand;
import belnevia.command.SendInfoCommand;
import belnevia.command.SendMsgCommand;
import belnevia.command.WifiServiceCommand;
import belnevia.command.WolWakeupCommand;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Job 13: each plug-in editor saves its bundle and blurb (as Locale/Tasker open it), and
 * FireReceiver runs that bundle (as the host fires it, an ordered broadcast with Tasker's
 * completion intent); HelperService's work is done by HelperServiceDriver.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginActionsTest {
    /**
     * Extra keys of the plug-in protocol: the settings bundle the host stores and replays, and the
     * blurb text it shows for a saved action.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    /**
     * Action of the completion intent that `fire` encodes as a URI; `completion` looks for a
     * broadcast carrying this action to read the late result.
     */
    private static final String COMPLETED = "test.host.ACTION_COMPLETED";
    private static final String RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";
    /**
     * Key of the bundle in the completion intent or the result extras that carries `%errmsg` when
     * an action fails.
     */
    private static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    /**
     * Prefix of the app's own extra names, inside bundles and on service intents alike.
     */
    private static final String X = "com.zenrotro.belnevia.extra.";
    /**
     * Initial result code of every fired broadcast; seeing it back means no receiver set a code,
     * so the bundle was dropped or skipped.
     */
    private static final int NO_CODE = 77;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Sockets that `listen` and the wake-on-LAN test open; closing them in `tearDown` frees the
     * fixed ports for the next test.
     */
    private final List<Closeable> sockets = new ArrayList<>();
    /**
     * Written by the final receiver of the most recent `fire`; `resultExtras` is null when the app
     * set no extras.
     */
    private int resultCode;
    private Bundle resultExtras;

    @Before
    public void setUp() throws Exception {
        // BelneVia keeps its database in a static field that outlives the test's application.
        ReflectionHelpers.setStaticField(BelneVia.class, "database", ReflectionHelpers.callConstructor(
                DeviceDatabase.class, ReflectionHelpers.ClassParameter.from(Context.class, app)));
        // Without this the receiver refuses every bundle, as
        // `fire_whileBatteryOptimized_failsWithErrmsgAndStartsNothing` shows, so each test starts
        // from the allowed state.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Granted for the file-sending path; the tests do not check what happens when it is
        // missing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This name shows up as `from_device` in sent messages and as the first string `sendInfo`
        // writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Phone").commit();
        // Every test can rely on a device named "pc". Its remote name is "pc-remote" and its
        // wake-on-LAN port is 9.
        addDevice("pc", "00:11:22:33:44:55", 9);
    }

    @After
    public void tearDown() throws Exception {
        // `sendInfo` sets this static flag by reflection, and it would otherwise leak into later
        // tests of the same JVM.
        ReflectionHelpers.setStaticField(WifiService.class, "running", false);
        for (Closeable socket : sockets) {
            socket.close();
        }
    }

    private static void addDevice(String name, String mac, int wolPort) {
        Device device = new Device();
        device.setName(name);
        device.setIp("127.0.0.1");
        device.setMac(mac);
        device.setWolPort(wolPort);
        device.setRemoteName(name + "-remote");
        DeviceDatabase database = BelneVia.fromContext(RuntimeEnvironment.getApplication()).getDatabase();
        try {
            assertEquals(DeviceDatabase.SaveResult.SUCCESS, database.insertDevice(database.getWritableDatabase(), device));
        } finally {
            // Closed in finally so no open handle survives a failed insert.
            database.close();
        }
    }

    /**
     * Reads a device back by name, for checking changes the actions make to stored rows.
     */
    private Device device(String name) {
        DeviceDatabase database = BelneVia.fromContext(app).getDatabase();
        try {
            return database.getDevice(database.getReadableDatabase(), name);
        } finally {
            database.close();
        }
    }

    /** Opens an editor as the host does, lets fill set its fields, saves with the menu item. */
    private Intent edit(Class<? extends Activity> editor, Bundle saved, int capabilities, Consumer<Activity> fill) {
        // Opened exactly as a host opens an editor. A null `saved` means a new action, and the
        // editor starts with empty fields.
        Intent open = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").setClass(app, editor);
        if (saved != null) {
            open.putExtra(BUNDLE, saved);
        }
        // The capabilities extra is added only when it is nonzero, so 0 stands for a host that
        // announces no capabilities at all.
        if (capabilities != 0) {
            open.putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", capabilities);
        }
        // `setup()` runs create, start and resume, so the views exist before `fill` writes into
        // them.
        Activity activity = Robolectric.buildActivity(editor, open).setup().get();
        fill.accept(activity);
        // Saving goes through the menu item, and the editor then has to finish with RESULT_OK.
        // `editors_refuseInvalidInput_andStayOpen` checks the opposite case.
        shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Sorts the keys in a TreeMap so that two bundles with the same entries give the same string
     * whatever order they were put in.
     */
    private static String contents(Bundle bundle) {
        TreeMap<String, Object> values = new TreeMap<>();
        for (String key : bundle.keySet()) {
            values.put(key, bundle.get(key));
        }
        return values.toString();
    }

    /**
     * Returns a step that can be chained with `andThen`, so one lambda can fill several fields in
     * order.
     */
    private static Consumer<Activity> type(int id, String text) {
        return a -> ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Always targets the `network` spinner. The tests pick position 1 before sending.
     */
    private static Consumer<Activity> pick(int position) {
        return a -> ((Spinner) a.findViewById(R.id.network)).setSelection(position);
    }

    /** Fires the bundle as the host does; returns the ordered broadcast's result code. */
    private int fire(Bundle bundle) {
        // `setPackage` restricts delivery to this app's receivers. The completion intent travels
        // as a URI string, which the app turns back into the broadcast that `completion` finds.
        Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName()).putExtra(BUNDLE, bundle)
                .putExtra("net.dinglisch.android.tasker.extras.COMPLETION_INTENT",
                        new Intent(COMPLETED).toUri(Intent.URI_INTENT_SCHEME));
        // This final receiver runs after the app's receiver, so it sees whatever code and extras
        // the app left behind.
        app.sendOrderedBroadcast(fire, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultCode = getResultCode();
                resultExtras = getResultExtras(false);
            }
        }, null, NO_CODE, null, null);
        // Idling the main looper delivers the broadcast and the final receiver before `resultCode`
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return resultCode;
    }

    private Intent started(Class<?> service) {
        // Pops the oldest start from Robolectric's queue, so successive calls return starts in the
        // order they happened.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The host's completion intent as the app broadcast it, or null. */
    private Intent completion() {
        // Keeps the last match, because a test that fires more than once gets one completion per
        // fire and wants the newest.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (COMPLETED.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** The peer's server on the app's fixed port; waits a little if another run holds it. */
    private ServerSocket listen(int port) throws Exception {
        // The socket is recorded before binding, so `tearDown` closes it even if binding finally
        // fails.
        ServerSocket server = new ServerSocket();
        sockets.add(server);
        // Reuse lets the port be bound again while an earlier connection on it is still in
        // TIME_WAIT.
        server.setReuseAddress(true);
        // Retries the bind every 200 ms for up to 30 s, then rethrows the last BindException so a
        // port that stays busy fails the test.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(200)) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                break;
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
            }
        }
        // A 10 s accept timeout makes a send that never arrives fail the test instead of hanging
        // it.
        server.setSoTimeout(10_000);
        return server;
    }

    @Test
    public void sendMessage_editorBundleFired_reachesPeerOnLoopbackAndReportsOk() throws Exception {
        Intent saved = edit(FireSendMsg.class, null, 0, type(R.id.editText, "hello pc")
                .andThen(type(R.id.editTextTarget, "pc")).andThen(pick(1)));
        assertEquals("Send \"hello pc\" to pc", saved.getStringExtra(BLURB));
        // The server must be bound before the fire; otherwise the app's connection would be
        // refused.
        ServerSocket peer = listen(9876);

        // The fire returns 3, not OK. The final result arrives only after the helper work has run,
        // through the completion intent checked at the end.
        assertEquals(3, fire(saved.getBundleExtra(BUNDLE)));
        Intent send = started(HelperService.class);
        assertEquals("hello pc", send.getStringExtra(X + "MESSAGE"));
        HelperServiceDriver.handle(send);

        try (Socket socket = peer.accept()) {
            // The peer reads one `readUTF` string that holds the whole JSON message.
            JSONObject json = new JSONObject(new DataInputStream(socket.getInputStream()).readUTF());
            assertEquals("hello pc", json.getString("user_message"));
            assertEquals("Phone", json.getString("from_device"));
            // The target is the stored remote name, not the local name "pc" that the user typed.
            assertEquals("pc-remote", json.getString("target_device"));
        }
        assertEquals(Activity.RESULT_OK, completion().getIntExtra(RESULT_CODE, 0));
    }

    @Test
    public void sendMessage_toUnknownDevice_reportsFailureWithErrmsg() {
        // No device named "nobody" exists, so the helper work fails after the fire itself was
        // accepted.
        fire(SendMsgCommand.buildBundle(app, 2, "hi", "nobody", null));
        HelperServiceDriver.handle(started(HelperService.class));
        Intent done = completion();
        // 2 is the code these tests pair with an `%errmsg` variable in the completion.
        assertEquals(2, done.getIntExtra(RESULT_CODE, 0));
        assertEquals("Device not found", done.getBundleExtra(VARIABLES).getString("%errmsg"));
    }

    @Test
    public void fire_whileBatteryOptimized_failsWithErrmsgAndStartsNothing() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // Here the failure comes straight back from the receiver in the broadcast result, not
        // later through a completion intent.
        assertEquals(2, fire(SendMsgCommand.buildBundle(app, 2, "hi", "pc", null)));
        assertEquals("The app is battery optimized", resultExtras.getBundle(VARIABLES).getString("%errmsg"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Covers two rejected bundles: one with the message key removed, and one whose OPERATION is
     * set to 1. Both must leave the result code unset and start nothing.
     */
    @Test
    public void fire_unknownOrInvalidBundle_isDropped() {
        Bundle noMessage = SendMsgCommand.buildBundle(app, 2, "hi", "pc", null);
        noMessage.remove(X + "MESSAGE");
        Bundle condition = SendMsgCommand.buildBundle(app, 2, "hi", "pc", null);
        condition.putInt(X + "OPERATION", 1);
        for (Bundle bundle : new Bundle[]{noMessage, condition}) {
            assertEquals(NO_CODE, fire(bundle));
        }
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sendFile_editorBundleFired_handsTransferToWifiServiceAndReportsOk() throws Exception {
        // A real file in the temporary folder, so the editor accepts the URI that is typed in.
        File file = tmp.newFile("report.pdf");
        String uri = Uri.fromFile(file).toString();
        Intent saved = edit(FireSendFile.class, null, 0, type(R.id.editText, uri)
                .andThen(type(R.id.editTextTarget, "pc")).andThen(pick(1)));
        // The blurb shows only the file's name, not the whole URI.
        assertEquals("Send \"report.pdf\" to pc", saved.getStringExtra(BLURB));

        assertEquals(3, fire(saved.getBundleExtra(BUNDLE)));
        HelperServiceDriver.handle(started(HelperService.class));

        // The transfer is a second start, issued by the helper work, so it comes after the
        // HelperService start already taken off the queue.
        Intent transfer = started(WifiService.class);
        assertEquals("com.zenrotro.belnevia.action.NEW_TRANSFER", transfer.getAction());
        TransferRequest request = transfer.getParcelableExtra(X + "REQUEST");
        assertEquals("pc", request.getTarget());
        // The request carries the target device's stored IP in its message field.
        assertEquals("127.0.0.1", request.getMessage());
        assertEquals(uri, request.getFile().getUri().toString());
        assertEquals(Activity.RESULT_OK, completion().getIntExtra(RESULT_CODE, 0));
    }

    @Test
    public void sendIfttt_reachesHelperService_stopsWithoutIftttKey() {
        Intent saved = edit(FireSendIfttt.class, null, 0, type(R.id.editText, "door")
                .andThen(type(R.id.editTextVar1, "open")));
        assertEquals("Trigger IFTTT event door", saved.getStringExtra(BLURB));

        fire(saved.getBundleExtra(BUNDLE));
        Intent ifttt = started(HelperService.class);
        assertEquals("door", ifttt.getStringExtra(X + "EVENT"));
        assertEquals("open", ifttt.getStringExtra(X + "VAR1"));
        // VAR2 is absent because the editor left that field empty; VAR1 came from the typed value.
        assertNull(ifttt.getStringExtra(X + "VAR2"));
        // No ifttt_key is set, so nothing is sent to maker.ifttt.com and nothing is reported.
        HelperServiceDriver.handle(ifttt);
        // The helper work stops before sending, so the host is never told a result.
        assertNull(completion());
    }

    @Test
    public void sendInfo_editorBundleFired_sendsNameAndIpToRegistrationPeer() throws Exception {
        Intent saved = edit(FireSendInfo.class, null, 0, type(R.id.editTextTarget, "pc"));
        assertEquals("Send info to pc", saved.getStringExtra(BLURB));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ServerSocket peer = listen(9878);

        // Only while the Wi-Fi service runs.
        fire(saved.getBundleExtra(BUNDLE));
        HelperServiceDriver.handle(started(HelperService.class));
        // A short 300 ms wait, just long enough to show that no connection arrives while the Wi-Fi
        // service is not marked running.
        peer.setSoTimeout(300);
        try {
            peer.accept().close();
            throw new AssertionError("sent info without the Wi-Fi service");
        } catch (SocketTimeoutException expected) {
            // Restores the normal timeout for the second fire, which is expected to connect.
            peer.setSoTimeout(10_000);
        }

        // Sets the service's running flag directly instead of starting WifiService; `tearDown`
        // resets it.
        ReflectionHelpers.setStaticField(WifiService.class, "running", true);
        fire(saved.getBundleExtra(BUNDLE));
        HelperServiceDriver.handle(started(HelperService.class));
        try (Socket socket = peer.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The info is two `writeUTF` strings in a fixed order: device name first, then IP.
            assertEquals("Phone", in.readUTF());
            assertEquals("127.0.0.1", in.readUTF());
        }
    }

    @Test
    public void wakeOnLan_editorBundleFired_magicPacketArrivesOnLoopbackPort() throws Exception {
        // Port 0 gets a free ephemeral port; the "nas" device's wake-on-LAN port is then set to
        // it, so the packet lands on this socket.
        DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        udp.setSoTimeout(10_000);
        sockets.add(udp);
        addDevice("nas", "0a:1b:2c:3d:4e:5f", udp.getLocalPort());
        Intent saved = edit(FireWakeOnLan.class, null, 0, type(R.id.editTextTarget, "nas"));
        assertEquals("Wake up nas", saved.getStringExtra(BLURB));

        assertEquals(3, fire(saved.getBundleExtra(BUNDLE)));
        HelperServiceDriver.handle(started(HelperService.class));

        // The buffer is larger than the 102 bytes expected, so a longer packet would show up as a
        // length mismatch.
        DatagramPacket packet = new DatagramPacket(new byte[200], 200);
        udp.receive(packet);
        // Magic packet: 6 bytes of 0xff, then the MAC 16 times, giving 6 + 16 × 6 = 102 bytes. The
        // loop writes the MAC at offsets 6, 12, …, 96.
        byte[] expected = new byte[102];
        Arrays.fill(expected, 0, 6, (byte) 0xff);
        byte[] mac = {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f};
        for (int i = 6; i < 102; i += 6) {
            System.arraycopy(mac, 0, expected, i, 6);
        }
        assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
        assertEquals(Activity.RESULT_OK, completion().getIntExtra(RESULT_CODE, 0));
    }

    @Test
    public void wakeOnLan_deviceWithoutMac_reportsFailure() {
        // A device stored with an empty MAC string, which the helper work reports as a failure.
        addDevice("nomac", "", 9);
        fire(WolWakeupCommand.buildBundle(app, "nomac"));
        HelperServiceDriver.handle(started(HelperService.class));
        assertEquals(2, completion().getIntExtra(RESULT_CODE, 0));
        assertEquals("The device has no MAC address", completion().getBundleExtra(VARIABLES).getString("%errmsg"));
    }

    @Test
    public void changeIp_editorBundleFired_changesStoredIp() {
        Intent saved = edit(FireChangeIpActivity.class, null, 0, type(R.id.editTextTarget, "pc")
                .andThen(type(R.id.editTextIp, "127.0.0.2")));
        assertEquals("Set IP 127.0.0.2 for pc", saved.getStringExtra(BLURB));

        fire(saved.getBundleExtra(BUNDLE));
        HelperServiceDriver.handle(started(HelperService.class));
        // The new IP is read back from the database, so the helper work must have saved it.
        assertEquals("127.0.0.2", device("pc").getIp());
    }

    @Test
    public void forceConnect_fromQ_changesNoNetworkAndSetsNoCode() {
        Intent saved = edit(FireForceConnect.class, null, 0, type(R.id.editTextSsid, "HomeNet"));
        assertEquals("Connect to HomeNet", saved.getStringExtra(BLURB));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // The SSID is stored in quotes, in the form that WifiConfiguration uses for text SSIDs.
        home.SSID = "\"HomeNet\"";
        wifi.addNetwork(home);

        // SDK 35: the case is skipped from Q on (only SDK 35 is available to run the branch below Q).
        assertEquals(NO_CODE, fire(saved.getBundleExtra(BUNDLE)));
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
    }

    @Test
    public void btService_editorBundlesFired_startAndStopBluetoothService() {
        // With the Bluetooth feature present, "on" starts BluetoothService and "off" stops it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        Intent on = edit(FireBtService.class, null, 0, a -> ((Switch) a.findViewById(R.id.switchBt)).setChecked(true));
        Intent off = edit(FireBtService.class, null, 0, a -> ((Switch) a.findViewById(R.id.switchBt)).setChecked(false));
        assertEquals("Bluetooth service on", on.getStringExtra(BLURB));
        assertEquals("Bluetooth service off", off.getStringExtra(BLURB));

        fire(on.getBundleExtra(BUNDLE));
        started(BluetoothService.class);
        fire(off.getBundleExtra(BUNDLE));
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With the feature removed, the same "on" bundle starts nothing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        fire(on.getBundleExtra(BUNDLE));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void wifiService_editorBundlesFired_serviceRunsAndReportsOk_thenStops() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        // Checks that the manifest registers the Wi-Fi editor for the host's edit action;
        // otherwise a host would not list it.
        assertTrue(app.getPackageManager().queryIntentActivities(new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setPackage(app.getPackageName()), 0).stream().anyMatch(r -> r.activityInfo.name.equals(FireWifiService.class.getName())));
        Intent on = edit(FireWifiService.class, null, 0, a -> ((Switch) a.findViewById(R.id.switchWifi)).setChecked(true));
        Intent off = edit(FireWifiService.class, null, 0, a -> ((Switch) a.findViewById(R.id.switchWifi)).setChecked(false));
        assertEquals("Wi-Fi service on", on.getStringExtra(BLURB));
        assertEquals("Wi-Fi service off", off.getStringExtra(BLURB));

        assertEquals(3, fire(on.getBundleExtra(BUNDLE)));
        Intent start = started(WifiService.class);
        // The default values passed are the opposite of the expected values, so an extra that is
        // missing makes the check fail.
        assertFalse(start.getBooleanExtra(X + "HOTSPOT", true));
        assertTrue(start.getBooleanExtra(X + "STOP_ON_ERROR", false));
        // Runs the real service with the start intent: `startCommand` gets flags 0 and start id 1.
        // While it runs it reports OK through the completion intent.
        ServiceController<WifiService> service = Robolectric.buildService(WifiService.class, start).create();
        try {
            service.startCommand(0, 1);
            assertTrue(WifiService.isRunning());
            assertEquals(Activity.RESULT_OK, completion().getIntExtra(RESULT_CODE, 0));
        } finally {
            // Destroyed in finally so the service does not outlive the test.
            service.destroy();
        }

        // Unlike "on", "off" returns RESULT_OK directly from the broadcast.
        assertEquals(Activity.RESULT_OK, fire(off.getBundleExtra(BUNDLE)));
        assertEquals(WifiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        // Without the Wi-Fi feature the "on" bundle fails at once with 2 and starts nothing.
        assertEquals(2, fire(on.getBundleExtra(BUNDLE)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void editors_reopenWithTheirSavedValues() {
        // One bundle per editor, built by its command class, with values that exercise each field.
        Object[][] cases = {
                {FireSendMsg.class, SendMsgCommand.buildBundle(app, 6, "hi %name", "pc", "60")},
                {FireSendFile.class, SendFileCommand.buildBundle(app, 4, "file:///sdcard/a.txt", "pc")},
                {FireSendIfttt.class, SendIftttCommand.buildBundle(app, "door", "a", "b", "c")},
                {FireSendInfo.class, SendInfoCommand.buildBundle(app, "pc")},
                {FireWakeOnLan.class, WolWakeupCommand.buildBundle(app, "pc")},
                {FireChangeIpActivity.class, ChangeIpCommand.buildBundle(app, "pc", "%ip")},
                {FireForceConnect.class, ForceConnectCommand.buildBundle(app, "HomeNet")},
                {FireBtService.class, BtServiceCommand.buildBundle(app, true)},
                {FireWifiService.class, WifiServiceCommand.buildBundle(app, true, true)},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Class<? extends Activity> editor = (Class<? extends Activity>) c[0];
            Bundle saved = (Bundle) c[1];
            // Reopens the editor with the saved bundle and saves it again without touching
            // anything. The new bundle must match the old one entry for entry.
            Bundle again = edit(editor, saved, 0, a -> { }).getBundleExtra(BUNDLE);
            assertEquals(editor.getSimpleName(), contents(saved), contents(again));
        }
    }

    @Test
    public void editor_returnsReplaceKeysAndTimeout_onlyWhenHostSupportsThem() {
        Bundle saved = SendMsgCommand.buildBundle(app, 2, "hi %name", "pc", null);
        // With capabilities 0 the editor adds neither the replace-keys entry nor the timeout
        // extra.
        Intent plain = edit(FireSendMsg.class, saved, 0, a -> { });
        assertFalse(plain.getBundleExtra(BUNDLE).containsKey("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
        assertFalse(plain.hasExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT"));

        // Capabilities: 8 replaces variables on fire, 32 waits for a pending result.
        Intent tasker = edit(FireSendMsg.class, saved, 8 | 32, a -> { });
        // The replace keys form a space-separated list of the message and target keys, so the host
        // fills variables only in those two values.
        assertEquals(X + "MESSAGE " + X + "TARGET", tasker.getBundleExtra(BUNDLE)
                .getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS"));
        // The requested timeout is 30000 ms.
        assertEquals(30000, tasker.getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));
    }

    @Test
    public void editors_refuseInvalidInput_andStayOpen() {
        Object[][] cases = {
                {FireSendMsg.class, type(R.id.editTextTTL, "-1").andThen(type(R.id.editText, "hi"))},
                {FireSendFile.class, type(R.id.editText, "file:///a")},
                {FireSendIfttt.class, type(R.id.editText, "e").andThen(type(R.id.editTextVar2, "b"))},
                {FireChangeIpActivity.class, type(R.id.editTextTarget, "pc").andThen(type(R.id.editTextIp, "300.1.1.1"))},
                {FireForceConnect.class, type(R.id.editTextSsid, "")},
                {FireWakeOnLan.class, type(R.id.editTextTarget, "")},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") Class<? extends Activity> editor = (Class<? extends Activity>) c[0];
            @SuppressWarnings("unchecked") Consumer<Activity> fill = (Consumer<Activity>) c[1];
            // Opened with no action or saved bundle, like a fresh editor, so only the typed values
            // can make it invalid.
            Activity activity = Robolectric.buildActivity(editor, new Intent().setClass(app, editor)).setup().get();
            fill.accept(activity);
            shadowOf(activity).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
            // A refused save leaves the editor open; the editor's name labels the case that
            // failed.
            assertFalse(editor.getSimpleName(), activity.isFinishing());
        }
    }

    /** Taps the change-IP editor's device button and waits for the picker's device list to load. */
    private AlertDialog pickDevice(Activity editor) throws Exception {
        // The click starts the device load; idling runs any work that was posted to the main
        // thread.
        editor.findViewById(R.id.deviceButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this latch opens only after the
        // load queued by the click has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // A second idle delivers the loader's result to the main thread, which fills and shows the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void devicePicker_fillsTheTarget_andAFailedQueryLeavesTheListEmpty() throws Exception {
        Activity editor = Robolectric.buildActivity(FireChangeIpActivity.class,
                new Intent().setClass(app, FireChangeIpActivity.class)).setup().get();
        // Item 0 is "pc", the only stored device, and tapping it copies the name into the target
        // field.
        shadowOf(pickDevice(editor).getListView()).performItemClick(0);
        assertEquals("pc", ((EditText) editor.findViewById(R.id.editTextTarget)).getText().toString());

        DeviceDatabase database = BelneVia.fromContext(app).getDatabase();
        // Renaming the table makes the next device query fail.
        database.getWritableDatabase().execSQL("ALTER TABLE devices RENAME TO gone");
        database.close();
        // After the failed query the picker still opens, with an empty list.
        assertEquals(0, pickDevice(editor).getListView().getCount());
    }
}
