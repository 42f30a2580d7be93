/*
 * Listens on the text-message RFCOMM UUID and hands each received string to a Handler as message
 * what 0, with the string as obj. run opens the server socket and loops on acceptMessage, which
 * blocks in accept and reads each client on its own short-lived thread. cancel closes the server
 * socket, so the blocked accept throws and the loop ends.
 */
package com.zenrotro.belnevia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Receive message
 */
public class BluetoothServerThread extends Thread {
    private BluetoothServerSocket serverSocket;
    private Handler handler;
    /**
     * Volatile because cancel runs on a different thread than the accept loop.
     */
    private volatile boolean running = true;

    public BluetoothServerThread(Handler handler) {
        this.handler = handler;
    }

    private void acceptMessage() throws IOException {
        final BluetoothSocket clientSocket = serverSocket.accept();

        // Read on its own thread, so that a silent peer holds up no other; closing the socket closes its stream
        new Thread() {
            @Override
            public void run() {
                try (BluetoothSocket socket = clientSocket) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // readUTF expects the length-prefixed frame that BluetoothSender.sendMessage
                    // writes; a short or broken frame throws, and the message is dropped.
                    String message = in.readUTF();

                    handler.obtainMessage(0, message).sendToTarget();
                } catch (IOException ignored) {
                }
            }
        }.start();
    }

    public void cancel() {
        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is cleared only after close, so a loop woken by the close exception leaves
        // through the catch rather than through the flag.
        running = false;
    }

    @Override
    public void run() {
        try {

            // Only paired devices connect, and the link is encrypted
            serverSocket = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingRfcommWithServiceRecord("BtMsgServer",
                            BluetoothService.rfcommUuid);

        } catch (Exception e) {
            return;
        }

        while (running) {
            try {
                acceptMessage();
            } catch(Exception e) {
                // Once Bluetooth is off, accept fails at once, every time
                break;
            }
        }

        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
