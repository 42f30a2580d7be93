/*
 * Sends one file per request over RFCOMM on the looper it is given, holding a partial wake lock
 * for the whole send. handleMessage takes what 1 with a TransferRequest. performTransfer checks
 * storage permission, resolves the request's Uri to a DocumentFile, connects on the transfer UUID
 * to the device whose address is the request's message, then writes a header followed by the file
 * bytes. Every exit after the file is resolved deletes it when the request is encrypted, whether
 * or not the send succeeds.
 */
package com.zenrotro.belnevia.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.common.TransferRequest;
import com.zenrotro.flipper.DocumentFactory;
import com.zenrotro.flipper.RootManager;

import androidx.documentfile.provider.DocumentFile;
import common.support.app.permission.PermissionHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Transfer handler
 */
public class TransferHandler extends Handler {
    private Context context;
    /**
     * Null when the PowerManager service is missing; every acquire and release checks for that.
     */
    private PowerManager.WakeLock wakeLock;

    public TransferHandler(Context ctx, Looper looper) {
        super(looper);

        final PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belnevia:transferClientLock");
        }
        this.context = ctx;
    }

    @SuppressLint("WakelockTimeout")
    private void performTransfer(TransferRequest request) {
        // Returns before the wake lock is taken, so the outer finally never releases a lock that
        // was not acquired.
        if (!PermissionHelper.checkPermissions(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, R.string.tap_to_fix)) {
            return;
        }

        if (wakeLock != null) {
            wakeLock.acquire();
        }

        try {
            byte[] buffer = new byte[4096];

            if (request.getFile().getUri() == null) {
                return;
            }

            RootManager manager = new RootManager(context);

            DocumentFile currentFile;

            // Sent files come from a single Uri; other files are resolved under the root that
            // RootManager finds for the Uri.
            if (request.isSent()) {
                currentFile = DocumentFile.fromSingleUri(context, request.getFile().getUri());
            } else {
                currentFile = DocumentFactory.fromUri(context, request.getFile().getUri(),
                        manager.getRootForUri(context, request.getFile().getUri()));
            }

            if (currentFile == null || !currentFile.exists()) {
                return;
            }

            BluetoothSocket socket;

            try {
                // The request's message is passed as the peer's Bluetooth address.
                socket = BluetoothSender.createSocket(request.getMessage(), BluetoothService.transferUuid);
            } catch (IOException e) {
                if (request.isEncrypted()) {
                    currentFile.delete();
                }
                return;
            }

            if (socket == null) {
                if (request.isEncrypted()) {
                    currentFile.delete();
                }

                return;
            }

            try {
                socket.connect();
            } catch(IOException e){
                if (request.isEncrypted()) {
                    currentFile.delete();
                }
                return;
            }

            long bytesRead;
            // fileSize counts down the bytes still to send, so the copy stops at the length read
            // here even if the stream holds more.
            long fileSize = currentFile.length();

            InputStream inputStream;

            try {
                inputStream = context.getContentResolver().openInputStream(currentFile.getUri());
            } catch (FileNotFoundException e) {
                if (request.isEncrypted()) {
                    currentFile.delete();
                }

                try {
                    socket.close();
                } catch (IOException e1) {
                }
                return;
            }

            if (inputStream == null) {
                if (request.isEncrypted()) {
                    currentFile.delete();
                }

                try {
                    socket.close();
                } catch (IOException e1) {
                }
                return;
            }

            DataInputStream fileInputStream = new DataInputStream(inputStream);

            OutputStream outputStream = null;

            try {
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                if (request.isEncrypted()) {
                    currentFile.delete();
                }
                try {
                    inputStream.close();
                } catch (IOException e1) {
                }
                try {
                    socket.close();
                } catch (IOException e1) {
                }
                return;
            }

            DataOutputStream out = new DataOutputStream(outputStream);

            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String deviceName = sharedPreferences.getString("device_name",
                        context.getString(R.string.default_name));

                // The header is the sender name and the file name, each as writeUTF, then the
                // length as an eight-byte long; the reader must take them in this order.
                out.writeUTF(deviceName);
                out.writeUTF(currentFile.getName());
                out.writeLong(currentFile.length());
                // transfer
                while (fileSize > 0 && (bytesRead = fileInputStream.read(buffer, 0, (int) Math.min(buffer.length, fileSize))) != -1) {
                    // Writes go to the raw stream, past the unbuffered DataOutputStream, so they
                    // still follow the header in order.
                    outputStream.write(buffer, 0, (int) bytesRead);
                    fileSize -= bytesRead;
                }
            } catch (IOException e) {
                // a failed transfer is abandoned; cleanup follows below
            } finally {
                try {
                    if (request.isEncrypted()) {
                        currentFile.delete();
                    }

                    try {
                        // The two-second pause before closing gives the peer time to drain the
                        // last bytes.
                        Thread.sleep(TimeUnit.SECONDS.toMillis(2));
                    } catch (InterruptedException ignored) {
                    }

                    try {
                        outputStream.flush();
                    } finally {
                        socket.close();
                        inputStream.close();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // The outer finally covers every return after acquire, including the early ones.
            if (wakeLock != null)
                wakeLock.release();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other what value are ignored.
        if (msg.what == 1) {
            performTransfer((TransferRequest) msg.obj);
        }
    }
}
