/*
 * Runs a TCP server on port 9878 that records devices answering discovery probes in the device
 * database. run accepts connections and hands each one to a ClientHandler thread, which reads the
 * name, IP and optional MAC written by DiscoveryListener and then inserts or updates the device
 * row. A wake lock and a wifi lock are acquired once per accepted connection and released once
 * when handleClient finishes, so both stay held while any client is being handled.
 */
package com.zenrotro.belnevia.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.zenrotro.belnevia.core.BelneVia;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A server that listens to devices registering themselves, in order
 * to populate the database with device information.
 * 
 */
public class RegistrationServer extends Thread {
	
	/**
	 * The server socket
	 */
	private ServerSocket serverSocket;

	/**
	 * Indicates whether it is running
	 */
	private volatile boolean running;
	
	private PowerManager.WakeLock wakeLock;
	
	private WifiManager.WifiLock wifiLock;
	
	private class ClientHandler extends Thread {
		
		private Socket socket;
		
		public ClientHandler(Socket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			handleClient(socket);
		}
	}
	

	
	private DeviceDatabase database;
	
	public RegistrationServer(Context context) {
		try {
			// If binding fails, serverSocket stays null and run returns at once, so the server
			// accepts nothing.
			this.serverSocket = new ServerSocket(9878);
			serverSocket.setReuseAddress(true);
		} catch (IOException ignore) {
		}
		this.running = true;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sharedRegServerLock");
		// Reference counting lets several clients overlap: each acquire in run is matched by one
		// release in handleClient, and the lock is freed only when the count returns to zero.
		wakeLock.setReferenceCounted(true);
		database = BelneVia.fromContext(context).getDatabase();
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiBelneViaLock");
		wifiLock.setReferenceCounted(true);
	}
	
	private void handleClient(Socket socket) {
		// The outer finally releases both locks on every path, including the early returns below.
		try  {
			DataInputStream stream;
			try {
				stream = new DataInputStream(socket.getInputStream());
			} catch (IOException ignore) {
				try {
					socket.close();
				} catch (IOException ignore2) {}
				return;
			}
			Device device = new Device();
			boolean success = false;
			try {
				device.setName(stream.readUTF());
				device.setIp(stream.readUTF());
				// the MAC address is not required, but is preferred
				success = true;
				// Name and IP are enough to keep the device; the MAC is read only if bytes are
				// available without blocking at the moment of the check.
				int bytes = stream.available();
				if (bytes > 0) {
					device.setMac(stream.readUTF());
				}
			} catch (EOFException eof) {
				// An EOF after success is set means the optional MAC was cut short, and the device
				// is still stored with what was read.
				if (!success) {
					try {
						socket.close();
						stream.close();
					} catch (IOException ignore) {
					}
					return;
				}
			} catch (IOException e) {
				try {
					socket.close();
					stream.close();
				} catch (IOException ignore) {
				}
				return;
			}
			try {
				stream.close();
				socket.close();
			} catch (IOException ignore) {
			}
			SQLiteDatabase db;
			try {
				db = this.database.getWritableDatabase();
			} catch (Exception ignore) {
				return;
			}
			try {
				if (this.database.deviceExists(db, device.getName())) {
					// Only the address changes; a MAC that was not sent leaves the stored one
					Device stored = this.database.getDevice(db, device.getName());
					stored.setIp(device.getIp());
					stored.setMac(device.getMac());
					this.database.updateDevice(db, stored);
				} else {
					// New devices go after the current last position; for example a maximum of 4
					// gives 5.
					device.setPosition(this.database.getMaxPosition(db) + 1);
					this.database.insertDevice(db, device);
				}
	
			} finally {
				this.database.close();
			}
		} finally {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	/**
	 * Shut down the listener, causing it to later exit
	 */
	public void shutdown() {
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception ignore) {}
	}
	
	/**
	 * Accept incoming registrations, handling each one on its own thread
	 */
	@SuppressLint("WakelockTimeout")
	@Override
	public void run() {
		
		if (serverSocket == null) {
			return;
		}
		
		while (running) {
			try {
				Socket socket = serverSocket.accept();
				wakeLock.acquire();
				wifiLock.acquire();
				ClientHandler handler = new ClientHandler(socket);
				handler.start();
			} catch (IOException ignore) {}
		}
	}
	
	
}
