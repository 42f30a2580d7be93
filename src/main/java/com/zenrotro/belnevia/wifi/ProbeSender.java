/*
 * Sends the fixed discovery datagram "probe" to the multicast group on UDP port 9879, where
 * DiscoveryListener listens. getGroup is shared by both sides, so they agree on the group address.
 */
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
	 * The discovery group: the system property belnevia.discovery.group, 226.0.0.1 by default
	 */
	public static InetAddress getGroup() throws IOException {
		return InetAddress.getByName(System.getProperty("belnevia.discovery.group", "226.0.0.1"));
	}

	/**
	 * Send the probe string to the multicast group
	 */
	public static void sendProbe() throws IOException {
		// A fresh socket is used for each probe, and try-with-resources closes it even if send
		// fails.
		try (DatagramSocket socket = new DatagramSocket()) {
			InetAddress group = getGroup();
			byte[] buf = "probe".getBytes();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, group, 9879);
			socket.send(packet);
		}
	}
}
