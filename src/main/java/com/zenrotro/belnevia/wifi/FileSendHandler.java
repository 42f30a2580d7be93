/*
 * Sends one file over TCP to another device when a message with what 1 arrives on the looper this
 * handler was built with. handleMessage unpacks the TransferRequest, and sendFile resolves its URI
 * to a readable DocumentFile and connects to the request's message string as host on port 9877. It
 * then writes a header of device name, file name and length, followed by the raw bytes. A partial
 * wake lock and a full Wi-Fi lock are held for the whole send and released in the outer finally.
 * For requests flagged encrypted, the local file is deleted on every exit path once it has been
 * resolved and found readable.
 */
package com.zenrotro.belnevia.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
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
import java.net.Socket;

public class FileSendHandler extends Handler {
    /**
     * Either lock stays null if its system service is unavailable, which is why every acquire and
     * release below is guarded.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private Context context;

    public FileSendHandler(Context context, Looper looper) {
        super(looper);
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager != null) {
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belnevia:transferClientLock");
        }

        this.context = context;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "belnevia:wifiBelneViaLock");
            // With reference counting, each acquire in sendFile needs its own release, so sends
            // processed back to back each take and return one count.
            wifiLock.setReferenceCounted(true);
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Messages with any other what are ignored; obj must be a TransferRequest or the cast
        // throws.
        if (message.what == 1) {
            sendFile((TransferRequest) message.obj);
        }
    }

    @SuppressLint("WakelockTimeout")
    private void sendFile(TransferRequest request) {
        // Returning here, before either lock is taken, keeps the outer finally from releasing
        // locks this call never acquired.
        if (!PermissionHelper.checkPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.tap_to_fix)) {
            return;
        }

        if (wifiLock != null) {
            wifiLock.acquire();
        }

        if (wakeLock != null) {
            wakeLock.acquire();
        }
        try {
            byte[] buffer = new byte[4096];
            int readLen;

            if (request.getFile().getUri() == null) {
                return;
            }

            RootManager rootManager = new RootManager(context);
            // Sent requests open the URI as a single document; otherwise the file is resolved
            // through DocumentFactory with the root that RootManager matches to the URI.
            DocumentFile file = request.isSent() ?
                    DocumentFile.fromSingleUri(context, request.getFile().getUri()) :
                    DocumentFactory.fromUri(context, request.getFile().getUri(), rootManager.getRootForUri(context, request.getFile().getUri()));

            if (file == null || !file.canRead()) {
                return;
            }

            Socket socket;
            try {
                socket = new Socket(request.getMessage(), 9877);
            } catch (IOException e) {
                // If the connection fails, encrypted requests still remove the local file, the
                // same cleanup done on every later exit.
                if (request.isEncrypted()) {
                    file.delete();
                }
                return;
            }
            // The length is read once here and drives the copy loop, so the bytes sent never
            // exceed this count.
            long bytesLeft = file.length();

            InputStream fileStream;
            try {
                fileStream = context.getContentResolver().openInputStream(file.getUri());
            } catch (FileNotFoundException e) {
                if (request.isEncrypted()) {
                    file.delete();
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                return;
            }

            if (fileStream == null) {
                if (request.isEncrypted()) {
                    file.delete();
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                return;
            }

            DataInputStream inputStream = new DataInputStream(fileStream);

            OutputStream outputStream;
            try {
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                if (request.isEncrypted()) {
                    file.delete();
                }
                try {
                    fileStream.close();
                } catch (IOException ignored) {
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                return;
            }
            // DataOutputStream adds no buffer of its own, so the header written through dos
            // reaches the socket before the content written straight to outputStream.
            DataOutputStream dos = new DataOutputStream(outputStream);

            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Header order must match the receiver's reads: a UTF sender name (the device_name
                // preference, else the default_name string), a UTF file name, then an 8-byte
                // length. writeUTF throws UTFDataFormatException, an IOException, for strings over
                // 65535 encoded bytes, which skips the copy.
                dos.writeUTF(sharedPreferences.getString("device_name", context.getString(R.string.default_name)));
                dos.writeUTF(file.getName());
                dos.writeLong(file.length());

                while (bytesLeft > 0) {
                    // Each read asks for at most 4096 bytes and never more than remains, so a
                    // 10000-byte file goes out as 4096, 4096 and 1808. A read of -1 ends the loop
                    // early, leaving the receiver short of the announced length.
                    readLen = inputStream.read(buffer, 0, (int) Math.min(buffer.length, bytesLeft));
                    if (readLen == -1) break;
                    bytesLeft -= readLen;
                    outputStream.write(buffer, 0, readLen);
                }
            } catch (IOException ignored) {
            } finally {
                try {
                    if (request.isEncrypted()) {
                        file.delete();
                    }
                    outputStream.flush();
                    socket.close();
                    fileStream.close();
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Runs on every path after the permission check, including the early returns for a
            // null URI or an unreadable file.
            if (wakeLock != null) {
                wakeLock.release();
            }

            if (wifiLock != null) {
                wifiLock.release();
            }
        }
    }
}
