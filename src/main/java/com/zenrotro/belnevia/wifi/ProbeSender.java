package com.zenrotro.belnevia.wifi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * This class is reponsible for sending the discovery probe
 *
 */
public class ProbeSender {

	/**
	 * Send the probe string to the multicast group
	 */
	public static void sendProbe() throws IOException {
		DatagramSocket socket = new DatagramSocket();
		InetAddress group = InetAddress.getByName("226.0.0.1");
		byte[] buf = "probe".getBytes();
		DatagramPacket packet = new DatagramPacket(buf, buf.length, group, 9879);
		socket.send(packet);
		socket.close();
	}
}
