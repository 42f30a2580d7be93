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
    private volatile boolean running = true;

    public BluetoothServerThread(Handler handler) {
        this.handler = handler;
    }

    private void acceptMessage() throws IOException {
        BluetoothSocket clientSocket = serverSocket.accept();

        DataInputStream in = new DataInputStream(clientSocket.getInputStream());
        String message = in.readUTF();

        handler.obtainMessage(0, message).sendToTarget();
    }

    public void cancel() {
        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        running = false;
    }

    @Override
    public void run() {
        try {

            serverSocket = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingInsecureRfcommWithServiceRecord("BtMsgServer",
                            BluetoothService.rfcommUuid);

        } catch (Exception e) {
            return;
        }

        while (running) {
            try {
                acceptMessage();
            } catch(Exception e) {
            }
        }

        try {
            serverSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
