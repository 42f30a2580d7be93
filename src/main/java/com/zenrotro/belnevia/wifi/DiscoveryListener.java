/*
 * Runs as a thread that waits on a UDP multicast socket for discovery datagrams and answers each
 * one by opening a TCP connection back to the sender. run binds the socket and joins the group
 * from ProbeSender.getGroup, then loops over respondToProbe until shutdown clears running and
 * closes the shared socket, which makes the blocked receive throw so the loop can test the flag
 * again. The reply carries the user's device name, this device's IP address and, when known, its
 * MAC address.
 */
package com.zenrotro.belnevia.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrotro.belnevia.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.Random;

/**
 * This class is responsible for answering discovery probes
 * received on the multicast group
 * 
 */
public class DiscoveryListener extends Thread {
	
	/**
	 * The multicast socket
	 */
	private volatile MulticastSocket socket;

	/**
	 * Indicates whether it is running
	 */
	private volatile boolean running = true;

	/** The context
	 */
	private Context context;
	
	/**
	 * A wrapper class with some information about this device
	 */
	private WifiNetworkHelper deviceInfo;
	
	/**
	 * Create an instance
	 *
	 * @param context the context to use
	 */
	public DiscoveryListener(Context context) {
		this.context = context;
		this.deviceInfo = new WifiNetworkHelper(context);
	}
	
	/**
	 * Respond to a discovery probe
	 *
	 * @throws IOException if there is an I/O error
	 * @throws InterruptedException if the thread is interrupted
	 */
	private void respondToProbe() throws IOException, InterruptedException {
		// Any datagram received triggers a reply; its contents are never inspected.
		byte[] buffer = new byte[65535];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		socket.receive(packet);
	
		String myAddr = deviceInfo.getIpAddress();
		String myMacAddress = deviceInfo.getMacAddress();
		
		// An all-zero address means this device has no usable address to report, so no reply is
		// sent.
		if (myAddr.equals("0.0.0.0")) {
			return;
		}
		
		InetAddress hostAddress = packet.getAddress();

		// Make sure we don't talk to ourselves
		if (hostAddress.getHostAddress().equals(myAddr)) {
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Get the custom device name as supplied by the user

		String deviceName = prefs.getString("device_name", context.getString(R.string.default_name));
				
		// Wait a random number of whole seconds (0 to 9) before answering
		int holdTime = new Random().nextInt(10) * 1000;
		// holdTime is a whole number of seconds expressed in milliseconds; for example nextInt
		// returning 3 gives 3000 ms. The delay spreads out the replies of several devices
		// answering the same probe.
		Thread.sleep(holdTime);
		
		// Open a connection
		Socket clientSocket = new Socket(hostAddress, 9878);
		// Port 9878 is where RegistrationServer accepts, and the writeUTF calls below must stay in
		// the order it reads them: name, IP, then the optional MAC.
		DataOutputStream output = new DataOutputStream(clientSocket.getOutputStream());

		// Write the stuff
		try {
			output.writeUTF(deviceName);
			output.writeUTF(myAddr);
			if (myMacAddress != null && !myMacAddress.equals("zz:zz:zz:zz:zz:zz")) {
				output.writeUTF(myMacAddress);
			}
		} catch (IOException ignore) {
		} finally {
			try {
				// Close the streams
				output.close();
				clientSocket.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Shut down the listener, causing it to later exit
	 */
	public void shutdown() {
		// running first: a socket that the thread makes after this sees it false and is closed there
		running = false;
		if (socket != null) {
			socket.close();
		}
	}
	
	/**
	 * Listen for incoming probes, respond if we get them
	 */
	@Override
	public void run() {
		
		try {
			InetAddress group  = ProbeSender.getGroup();
			if (socket == null || socket.isClosed()) {
				socket = new MulticastSocket(9879);
				if (group.isMulticastAddress())
					socket.joinGroup(group);
			}
		} catch (Exception e) {
			return;
		}
		
		while (running) {
			try {
				respondToProbe();
			} catch (Exception e1) {
			}	
		}
		if (!socket.isClosed()) {
			socket.close();
		}
	}
}
