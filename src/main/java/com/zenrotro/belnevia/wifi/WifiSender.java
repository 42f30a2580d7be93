/*
 * Opens a new TCP connection to the other device's port 9876 for each message, writes the message
 * and closes the socket.
 */
package com.zenrotro.belnevia.wifi;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * This class sends a message to the message server of another device
 *
 */
public class WifiSender {

	/**
	 * Send the json message to port 9876 of the given address
	 *
	 * @param json the message
	 * @param ip the address of the device
	 * @throws IOException if there is an I/O error
	 */
	public static void sendMessage(String json, String ip) throws IOException {
		try (Socket socket = new Socket(ip, 9876);
			 DataOutputStream output = new DataOutputStream(socket.getOutputStream())) {
			// writeUTF sends a two-byte length and then modified UTF-8, so the receiver needs
			// readUTF; more than 65535 encoded bytes throws.
			output.writeUTF(json);
		}
	}
}
