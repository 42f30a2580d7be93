/*
 * Runs a Bluetooth RFCOMM server thread that accepts connections one after another and hands each
 * socket to its own ClientThread. That thread reads a short header and the file body and stores
 * the file in a BelneVia folder under the default root. One shared, reference-counted partial wake
 * lock is acquired once per accepted connection in run and released once in receiveFile's finally
 * block, so the device stays awake while any transfer is in progress. After a complete transfer, a
 * Locale-style query intent carrying the file name and sender is broadcast. cancel stops the loop
 * from another thread by clearing running and closing the server socket.
 */
package com.zenrotro.belnevia.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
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

public class BluetoothFileServer extends Thread {
    private Context context;
    private RootManager rootManager;
    private BluetoothServerSocket serverSocket;
    /**
     * Written by cancel on another thread and read by the accept loop, hence volatile.
     */
    private volatile boolean running;
    /**
     * Stays null when no PowerManager is available; every use checks for null first.
     */
    private PowerManager.WakeLock wakeLock;

    public BluetoothFileServer(Context ctx) {
        context = ctx;
        // If the socket cannot be created, the IOException is swallowed and serverSocket stays
        // null, which makes run return at once.
        try {
            // Creates an RFCOMM server socket for file transfers: only paired devices connect, encrypted
            this.serverSocket = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingRfcommWithServiceRecord(
                            "transferFileServerBt", BluetoothService.transferUuid);
        } catch (IOException ignored) {
        }
        running = true;
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belnevia:sharedTransferServerLock");
            // With reference counting, each acquire needs its own release, so overlapping
            // transfers each keep the device awake until their own receiveFile finishes.
            wakeLock.setReferenceCounted(true);
        }

        rootManager = new RootManager(context);
    }

    // Creates a locale plugin intent to be sent if a file is received successfully.
    public static Intent createQueryIntent() {
        final Intent intent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
        intent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryFileReceived.class.getName());
        return intent;
    }

    /**
     * The sender must write, in order, a modified-UTF-8 source name, a modified-UTF-8 file name
     * and a 64-bit byte count, then exactly that many bytes. Every exit path, early returns
     * included, goes through the finally block, which closes the streams and socket and releases
     * one wake-lock count.
     */
    private void receiveFile(BluetoothSocket socket) {
        OutputStream fileOut = null;
        DataInputStream in = null;
        try {
            // Without write permission the transfer is dropped before anything is read from the
            // socket.
            if (!PermissionHelper.checkPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_to_fix)) {
                return;
            }

            final Root root = rootManager.getRoot("defroot");
            if (root == null || !root.isAccessible(context)) {
                NotificationHelper.notifyStoragePermissionError(context);
                return;
            }
            in = new DataInputStream(socket.getInputStream());
            // The reads must follow the sender's order: source, then file name, then size.
            String source = in.readUTF();
            String fileName = in.readUTF();
            long size = in.readLong();

            FileDescription fileInfo = new FileDescription(new File(fileName));
            DocumentFile mainFolder;
            try {
                mainFolder = DeviceFileTree.getDirectory(root.getDocumentFile(context), "BelneVia");
            } catch (FlipperException e) {
                // If the BelneVia folder cannot be obtained, the transfer is dropped without
                // notice.
                return;
            }

            // Deletes an older file to replace it
            DocumentFile oldFile = DeviceFileTree.findFile(mainFolder, fileInfo.getName(), fileInfo.getMimeType());
            if (oldFile != null) {
                oldFile.delete();
            }
            // Creates an output stream to store the new file
            DocumentFile newFile = mainFolder.createFile(fileInfo.getMimeType(), fileInfo.getName());
            if (newFile == null) {
                return;
            }

            fileOut = context.getContentResolver().openOutputStream(newFile.getUri());
            if (fileOut == null) {
                return;
            }

            // Read from the socket and write the the file
            int readCount;
            int maxBufferSize = 4096;
            byte[] bufferArray = new byte[maxBufferSize];
            // Each read asks for no more than the bytes still owed, so nothing past the announced
            // size is consumed; for example, size 10000 gives reads of up to 4096, 4096 and 1808.
            // When size reaches 0 the requested length is 0, read returns 0 and the loop ends; an
            // early end of stream returns -1 and also ends it.
            while ((readCount = in.read(bufferArray, 0, (int) Math.min(bufferArray.length, size))) > 0) {
                size -= readCount;
                fileOut.write(bufferArray, 0, readCount);
            }
            if (size > 0) {
                // The sender left before the announced length: the file was not received
                return;
            }

            // Notifies the condition change with the received file and its sender
            Bundle extras = new Bundle();
            // Reached only after every announced byte was written.
            Intent queryIntent = createQueryIntent();
            extras.putString("com.zenrotro.belnevia.extra.FILE", fileName);
            extras.putString("com.zenrotro.belnevia.extra.FROM", source);
            ActivityResults.PassThroughData.attachData(queryIntent, extras);
            context.sendBroadcast(queryIntent);

        } catch (IOException ignored) {
        } finally {

            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException ignored) {
                }
            }

            try {
                if (in != null) {
                    in.close();
                }
                socket.close();
            } catch (IOException ignored) {
            }

            // The isHeld check avoids releasing more counts than were acquired, which would make
            // release throw.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Closing the server socket makes a blocked accept throw, which ends run's loop; clearing
     * running stops the loop if accept had just returned.
     */
    public void cancel() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    @SuppressLint("WakelockTimeout")
    public void run() {
        // Null here means the constructor failed to open the socket.
        if (serverSocket == null) {
            return;
        }
        // Waits for new connections
        while (running) {
            BluetoothSocket socket;
            try {
                socket = serverSocket.accept();

                // Acquires a wake lock to receive the file
                if (wakeLock != null) {
                    // Acquired with no timeout; receiveFile releases this count when its transfer
                    // ends.
                    wakeLock.acquire();
                }
                // Accepts a connection and receive the file on a different thread
                new ClientThread(socket).start();

            } catch (IOException e) {
                // Once Bluetooth is off, accept fails at once, every time
                break;
            }
        }
    }

    // Receives the file from the client
    private class ClientThread extends Thread {
        private BluetoothSocket socket;

        public ClientThread(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            // The whole transfer runs on this thread, so the accept loop can take the next
            // connection right away.
            receiveFile(socket);
        }
    }
}
