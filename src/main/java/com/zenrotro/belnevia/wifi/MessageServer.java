/*
 * Accepts TCP connections on port 9876 and, for each one, reads a single modified-UTF-8 string and
 * posts it to the handler as a Message with what 0 and the string as obj. The accept loop in run
 * continues until shutdown closes the server socket and clears running. Each connection is read on
 * a new thread that closes its socket when done.
 */
package com.zenrotro.belnevia.wifi;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class represents the server that receives incoming messages
 * from other devices on the network
 *
 */
public class MessageServer extends Thread {

	/**
	 * The socket
	 */
	private ServerSocket serverSocket;
	
	/**
	 * Indicates whether it is running
	 */
	private volatile boolean running = true;

	/**
	 * A handler that receives each incoming message
	 */
	private Handler handler;

	/**
	 * Create an instance
	 *
	 * @param handler the handler to use to process the results
	 */
	public MessageServer(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Wait for a connection, and pass its message on to the handler
	 *
	 * @throws IOException if there is an I/O error
	 */
	private void acceptMessage() throws IOException {
		final Socket clientSocket = serverSocket.accept();
		// Read on its own thread, so that a silent peer holds up no other; closing the socket closes its stream
		new Thread() {
			@Override
			public void run() {
				try (Socket socket = clientSocket) {
					DataInputStream stream = new DataInputStream(socket.getInputStream());
					String jsonMessage = stream.readUTF();
					// The handler's own thread, not this one, processes the message; in
					// WifiService that is handleMessage, which parses the string as JSON.
					handler.obtainMessage(0, jsonMessage).sendToTarget();
				} catch (IOException ignore) {}
			}
		}.start();
	}

	/**
	 * Shut down the listener, causing it to later exit
	 */
	public void shutdown() {
		try {
			// Closing the socket makes a blocked accept throw, which lets run leave its loop once
			// running is false.
			serverSocket.close();
		} catch (Exception ignore) {}
		running = false;
	}
	
	/**
	 * Listen for incoming messages
	 */
	@Override
	public void run() {
		
		try {
			serverSocket = new ServerSocket(9876);
			serverSocket.setReuseAddress(true);
		} catch (Exception e) {
			return;
		}
		
		while (running) {
			try {
				acceptMessage();
			} catch (Exception ignore) {}
		}
		if (!serverSocket.isClosed()) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
