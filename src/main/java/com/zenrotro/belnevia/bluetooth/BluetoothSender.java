/*
 * Sends one text message over RFCOMM to a device given by its address, connecting on the text UUID
 * that BluetoothService publishes. createSocket is static, and TransferHandler also uses it for
 * file transfers.
 */
package com.zenrotro.belnevia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth wrapper
 */
public class BluetoothSender extends ContextWrapper {

  public BluetoothSender(Context context) {
    super(context);
  }

  /**
   * Returns an unconnected socket, or null when there is no adapter or getRemoteDevice throws for
   * the address; only creating the socket itself can throw IOException.
   */
  public static BluetoothSocket createSocket(String address, UUID uuid) throws IOException {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      return null;
    }

    BluetoothDevice device = null;

    try {
      device = adapter.getRemoteDevice(address);
    } catch(Exception e) {
      return null;
    }

    if(device == null) {
      return null;
    }

    return device.createInsecureRfcommSocketToServiceRecord(uuid);
  }

  public void sendMessage(String message, final String address) throws IOException {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      return;
    }

    BluetoothSocket socket = createSocket(address, BluetoothService.rfcommUuid);

    if(socket == null) {
      return;
    }

    // Discovery is cancelled before connect, since an ongoing scan slows the connection.
    adapter.cancelDiscovery();

    try {
      socket.connect();
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeUTF(message);
    } finally {
      try {
        // The pause runs on success and failure alike, before close, giving the peer time to read
        // the writeUTF frame (a two-byte length, then modified UTF-8).
        Thread.sleep(TimeUnit.SECONDS.toMillis(2));
      } catch (InterruptedException ignored) {
      }

      try {
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
