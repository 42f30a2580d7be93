/*
 * Runs a TCP server on port 9877 that accepts files from other devices and stores them in a
 * BelneVia folder under the default storage root. run accepts connections in a loop, takes a wake
 * lock and a Wi-Fi lock for each one, and hands each socket to its own ClientThread. That thread's
 * handleClient reads a header of sender name, file name and length, writes the content, and
 * releases one count of each lock. After a complete file, it sends a query broadcast carrying the
 * file name and sender. shutdown, called from another thread, stops the loop by closing the
 * listening socket.
 */
package com.zenrotro.belnevia.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.NotificationHelper;
import com.zenrotro.belnevia.ui.QueryFileReceived;
import com.zenrotro.flipper.DeviceFileTree;
import com.zenrotro.flipper.FileDescription;
import com.zenrotro.flipper.FlipperException;
import com.zenrotro.flipper.Root;
import com.zenrotro.flipper.RootManager;

import androidx.documentfile.provider.DocumentFile;
import common.support.app.permission.PermissionHelper;
import plugin.locale.api.tasker.ActivityResults;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SharedFileServer extends Thread {
    private ServerSocket serverSocket;
    /**
     * volatile so the false written by shutdown on another thread is seen by the accept loop.
     */
    private volatile boolean running;
    private RootManager rootManager;

    private Context context;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    public SharedFileServer(Context context) {
        this.context = context;
        try {
            // If binding fails, the exception is swallowed and serverSocket stays null, so run
            // returns at once without serving.
            serverSocket = new ServerSocket(9877);
            serverSocket.setReuseAddress(true);
        } catch (IOException ignored) {
        }
        running = true;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager != null) {
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belnevia:sharedTransferServerLock");
            // Reference counting lets overlapping clients each hold a count; the lock stays held
            // until the last ClientThread releases its own.
            wakeLock.setReferenceCounted(true);
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiBelneViaLock");
            wifiLock.setReferenceCounted(true);
        }

        rootManager = new RootManager(context);
    }

    /**
     * Builds the plugin query broadcast whose activity extra names QueryFileReceived; handleClient
     * attaches the received file's details to it as pass-through data.
     */
    public static Intent createQueryIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").
                putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryFileReceived.class.getName());
    }

    /**
     * One thread per accepted socket, so several transfers may run at once and share rootManager
     * and both locks.
     */
    private class ClientThread extends Thread {
        private Socket socket;

        public ClientThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            handleClient(socket);
        }
    }

    private void handleClient(final Socket socket) {
        DataInputStream is = null;
        try {
            if (!PermissionHelper.checkPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_to_fix)) {
                return;
            }

            // Files are only written to the root registered as defroot; a missing or inaccessible
            // root posts the storage notification and drops the connection.
            Root rootInfo = rootManager.getRoot("defroot");

            if (rootInfo == null || !rootInfo.isAccessible(context)) {
                NotificationHelper.notifyStoragePermissionError(context);
                return;
            }

            is = new DataInputStream(socket.getInputStream());
            // Reads must mirror the sender's writes exactly: a UTF sender name, a UTF file name,
            // then an 8-byte length. A peer that closes early makes these throw, and the exception
            // lands in the ignored catch.
            String from = is.readUTF();
            String fileName = is.readUTF();
            long fileLen = is.readLong();
            // Wrapping the name in a File lets FileDescription supply the name and MIME type used
            // for the lookup and creation below.
            FileDescription fileReceivedInfo = new FileDescription(new File(fileName));
            DocumentFile baseFolder;
            try {
                baseFolder = DeviceFileTree.getDirectory(rootInfo.getDocumentFile(context), "BelneVia");
            } catch (FlipperException e) {
                return;
            }

            // Replace any existing file with the same name
            DocumentFile file = DeviceFileTree.findFile(baseFolder, fileReceivedInfo.getName(),
                    fileReceivedInfo.getMimeType());
            if (file != null) {
                file.delete();
            }

            DocumentFile newFile = baseFolder.createFile(fileReceivedInfo.getMimeType(),
                    fileReceivedInfo.getName());

            // A null result means the document could not be created, and the connection is dropped
            // without reading any content.
            if (newFile == null) {
                return;
            }

            try (OutputStream os = context.getContentResolver().openOutputStream(newFile.getUri())) {
                if (os == null) {
                    return;
                }
                byte[] buf = new byte[4096];
                int readLen;
                // The requested length shrinks to 0 once the announced length has arrived, and a
                // zero-length read returns 0, ending the loop without blocking. A 5000-byte file
                // is read as 4096 then 904. A read of -1 at end of stream also ends the loop.
                while ((readLen = is.read(buf, 0, (int) Math.min(buf.length, fileLen))) > 0) {
                    fileLen -= readLen;
                    os.write(buf, 0, readLen);
                }
                if (fileLen > 0) {
                    // The sender left before the announced length: the file was not received
                    return;
                }
                Bundle bundle = new Bundle();
                Intent intent = SharedFileServer.createQueryIntent();
                // The extra carries the file name as the sender wrote it, not the name of the
                // created document.
                bundle.putString("com.zenrotro.belnevia.extra.FILE", fileName);
                bundle.putString("com.zenrotro.belnevia.extra.FROM", from);
                ActivityResults.PassThroughData.attachData(intent, bundle);
                context.sendBroadcast(intent);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                socket.close();
            } catch (IOException ignored) {
            }
            // Each accepted connection acquired one count of each lock in run, so this releases
            // exactly that count; isHeld skips the release when no count is held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    public void shutdown() {
        // Clearing the flag first means the accept failure caused by the close below ends the loop
        // instead of being retried.
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public void run() {
        if (serverSocket == null) {
            return;
        }

        while (running) {
            try {
                // accept blocks until a client connects; any IOException, including the one caused
                // by shutdown's close, is swallowed and the loop rechecks running.
                Socket socket = serverSocket.accept();
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
                wifiLock.acquire();
                new ClientThread(socket).start();
            } catch (IOException ignored) {
            }
        }
    }
}
