/*
 * Foreground service that runs the Bluetooth side. onCreate shows the ongoing notification and
 * builds the text server thread with a main-looper Handler, a HandlerThread-backed TransferHandler
 * and a file server; then startServer turns the adapter on if the auto_bt preference asks for it
 * and starts the text thread. Received texts come back to handleMessage, which parses the JSON and
 * broadcasts it on CloudListenerService's query intent, while NEW_TRANSFER intents are queued onto
 * TransferHandler.
 */
package com.zenrotro.belnevia.bluetooth;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.NotificationHelper;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.belnevia.services.CloudListenerService;

import java.util.UUID;

import org.json.JSONObject;

import plugin.locale.api.tasker.ActivityResults;

/**
 * Bluetooth service
 */
public class BluetoothService extends Service implements Handler.Callback {
    /**
     * Used for text messages.
     */
    public static final UUID rfcommUuid = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    /**
     * Used for transferring files (rfcomm stream).
     */
    public static final UUID transferUuid = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    /**
     * Static, so isRunning can answer without a service instance; it is set at the end of onCreate
     * and cleared in onDestroy.
     */
    private static boolean running = false;
    private HandlerThread handlerThread;
    private TransferHandler transferHandler;

    private BluetoothFileServer fileServer;
    private BluetoothServerThread serverThread;
    /**
     * False only when startServer found the adapter off with autostart on; stop reads it to turn
     * the adapter back off.
     */
    private boolean adapterEnabled;


    public static boolean isRunning() {
        return running;
    }

    @SuppressLint("NewApi")
    private void showForegroundNotification() {
        NotificationHelper.ChannelType type = NotificationHelper.ChannelType.ONGOING;
        NotificationHelper.createChannel(this, type);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, type.getChannelId())
                .setSmallIcon(R.drawable.ic_wifi_service)
                .setCategory("service")
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(getString(R.string.app_name))
                .setColor(Color.rgb(124, 77, 255))
                .setContentText(getString(R.string.bt_running))
                .setTicker(getString(R.string.bt_running));

        Notification notification = notificationBuilder.build();

        startForeground(2, notification);
    }

    // Starts the servers once the adapter that startServer turned on says it is on
    private final BroadcastReceiver adapterOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other transitions such as TURNING_ON are ignored, and the default 0 matches no
            // state, so the receiver stays registered until ON arrives.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) {
                // Unregistering first means a later ON broadcast cannot start the threads again,
                // since a second Thread.start would throw.
                unregisterReceiver(this);
                // The file server made in onCreate could not listen while the adapter was off
                fileServer = new BluetoothFileServer(BluetoothService.this);
                fileServer.start();
                serverThread.start();
            }
        }
    };

    void startServer(boolean autostart) {
        adapterEnabled = true;
        if (autostart) {
            // With autostart off, the adapter is left alone and adapterEnabled stays true, so stop
            // never disables it.
            adapterEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
            if (!adapterEnabled) {
                // enable() is asynchronous: nothing can listen before the adapter is on
                registerReceiver(adapterOnReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                BluetoothAdapter.getDefaultAdapter().enable();
                // If enable already took effect, the receiver is dropped and the thread starts
                // here; otherwise the receiver starts it later.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    return;
                }
                unregisterReceiver(adapterOnReceiver);
            }
        }
        serverThread.start();
    }

    void stop() {
        if(!adapterEnabled) {
            // A NEW thread means the receiver is still registered; unregistering a receiver that
            // was already removed would throw.
            if (serverThread.getState() == Thread.State.NEW) {
                // The adapter never came on
                unregisterReceiver(adapterOnReceiver);
            }
            BluetoothAdapter.getDefaultAdapter().disable();
        }
        serverThread.cancel();
        handlerThread.quit();
        fileServer.cancel();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d("BelneVia", "handle message..");
        try {
            String jsonMessage = (String) msg.obj;
            JSONObject object = new JSONObject(jsonMessage);

            // getString throws when from_device or user_message is missing, and the empty catch
            // then drops the message; optString makes target_device optional, and an empty value
            // stays out of the bundle.
            final String from = object.getString("from_device");
            final String message = object.getString("user_message");
            final String target = object.optString("target_device");

            Log.d("BelneVia", "mesg " + from + " " + message + " " + target);

            Bundle bundle = new Bundle();
            Intent intent = CloudListenerService.createQueryIntent();
            bundle.putString("com.zenrotro.belnevia.extra.FROM", from);
            bundle.putString("com.zenrotro.belnevia.extra.MESSAGE", message);

            if (!TextUtils.isEmpty(target)) {
                bundle.putString("com.zenrotro.belnevia.extra.TO", target);
            }

            // The bundle is attached through ActivityResults.PassThroughData rather than as plain
            // extras on the intent.
            ActivityResults.PassThroughData.attachData(intent, bundle);
            sendBroadcast(intent);

        } catch (Exception e) {
        }
        // Returns true whether or not parsing succeeded, so every message counts as handled.
        return true;
    }

    @Override
    public void onCreate() {
        showForegroundNotification();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Built on onCreate's thread, the main looper, so handleMessage runs there and not on the
        // socket reader threads.
        final Handler handler = new Handler(this);
        serverThread = new BluetoothServerThread(handler);
        handlerThread = new HandlerThread("transferClientBt", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        // Transfers run one at a time on the HandlerThread's looper, off the main thread.
        transferHandler = new TransferHandler(this, handlerThread.getLooper());
        fileServer = new BluetoothFileServer(this);
        fileServer.start();

        final boolean autoBluetooth = preferences.getBoolean("auto_bt", true);
        startServer(autoBluetooth);
        running = true;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        stop();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.zenrotro.belnevia.action.NEW_TRANSFER".equals(intent.getAction())) {
            TransferRequest request = intent.getParcelableExtra("com.zenrotro.belnevia.extra.REQUEST");
            if (request != null) {
                // What 1 is the only code TransferHandler acts on; a missing request is ignored.
                transferHandler.obtainMessage(1, request).sendToTarget();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, which can deliver
        // a null intent, hence the check above.
        return START_STICKY;
    }



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
